/*
 * Exposes the methods marked @JavascriptInterface to scripts in the player's WebView. Those
 * scripts call them on a background bridge thread and get back strings, ints or booleans. The
 * calls fall into four groups: broadcasts of port, volume and release actions for receivers
 * elsewhere; reads of Wi-Fi, battery, package, DNS and socket state, done fresh on each call with
 * nothing cached; reads and writes of keys in the default SharedPreferences, such as startOnPower,
 * which MdtBootIntent reads; and delegation to the hosting MdtMediaPlayerActivity. Anything that
 * touches the window or WebView is posted with runOnUiThread. The activity reference is the only
 * state an instance holds.
 */
package de.renvorio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import de.screen_editor.player.R;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class JSInterface {
    /**
     * Activity that every bridge call works through; some methods return early when it is null,
     * while the others use it directly.
     */
    public MdtMediaPlayerActivity mContext;

    public JSInterface(MdtMediaPlayerActivity c)
    {
        mContext = c;
    }

    /**
     * The intent names no package or component, so it reaches whatever receivers are registered
     * for this action; the call returns without waiting for them to handle it.
     */
    @JavascriptInterface
    public void switch_device_port(int port)
    {
        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.switch_device_port");
        intent.putExtra("port", port);
        mContext.sendBroadcast(intent);
    }

    /**
     * Bridge calls arrive off the UI thread, and page loads must run on it, so the load is posted
     * instead of called directly.
     */
    @JavascriptInterface
    public void openSupport()
    {
        // shows the support page
        Runnable myRunnable = new Runnable() {
            public void run() {
                mContext.loadUrl("file:///android_asset/support/index.html");
            }
        };
        mContext.runOnUiThread(myRunnable);
    }

    /**
     * Port and volume are put into the broadcast unchecked; any range checking is left to the
     * receiver.
     */
    @JavascriptInterface
    public void set_volume_port(int port, int volume)
    {
        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.set_volume_port");
        intent.putExtra("port", port);
        intent.putExtra("volume", volume);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void mute_all_ports()
    {
        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.mute_all_ports");
        mContext.sendBroadcast(intent);
    }

    /**
     * Only the action is sent, with no extras, so the receiver decides what state to save.
     */
    @JavascriptInterface
    public void ports_save()
    {
        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.ports_save");
        mContext.sendBroadcast(intent);
    }

    /**
     * The value is stored before the broadcast goes out. apply() updates the in-memory preferences
     * at once, so a receiver in this process that reads "vp" already sees the new value, and so
     * does infoGetVP.
     */
    @JavascriptInterface
    public void setVP(String vp)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("vp", vp);
        edit.apply();

        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.setVP");
        intent.putExtra("vp", vp);
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns an empty string until setVP has stored a value.
     */
    @JavascriptInterface
    public String infoGetVP()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("vp", "");
    }
    /**
     * Formatted with the default locale and time zone at call time, so the text differs from
     * device to device.
     */
    @JavascriptInterface
    public String infoDateTime()
    {
        return DateFormat.getDateTimeInstance().format(new Date());
    }
    @JavascriptInterface
    public String infoSerial()
    {
        return Utils.getManufacturerSerialNumber();
    }
    @JavascriptInterface
    public String infoFilesDir()
    {
        return Utils.getFilesDir(mContext);
    }
    @JavascriptInterface
    public String infoAndroidID()
    {
        return Utils.getUniqueId(mContext);
    }
    /**
     * Each Wi-Fi getter asks the WifiManager of the application context for a new WifiInfo or
     * DhcpInfo on every call.
     */
    @JavascriptInterface
    public String infoSSID()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }
    @JavascriptInterface
    public String infoBSSID()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getBSSID();
    }
    @JavascriptInterface
    public String infoMAC()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }
    @JavascriptInterface
    public String infoGateway()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }
    @JavascriptInterface
    public String infoDNS1()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.dns1);
    }
    @JavascriptInterface
    public String infoDNS2()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.dns2);
    }
    @JavascriptInterface
    public String infoNetmask()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.netmask);
    }
    @JavascriptInterface
    public String infoWifiIP()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }
    /**
     * A negative speed means unknown and yields an empty string; otherwise 72 becomes "72 Mbit/s".
     */
    @JavascriptInterface
    public String infoWifiLinkSpeed()
    {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int speed = wifiInfo.getLinkSpeed();
        if (speed < 0) return "";
        return speed + " Mbit/s";
    }
    /**
     * Registering a null receiver for the sticky battery action returns the last battery intent
     * without leaving a receiver registered. A missing extra gives -1, and any value other than
     * the three sources, including 0 for running on battery, gives an empty string.
     */
    @JavascriptInterface
    public String infoBatteryPlugged()
    {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus == null) return "";

        // Which power source is plugged in?
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "AC";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "USB";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "WIRELESS";
        }
        return "";
    }

    /**
     * Maps the status code to a name; a missing extra (-1) or any unlisted code returns an empty
     * string.
     */
    @JavascriptInterface
    public String infoBatteryStatus()
    {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus == null) return "";

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "UNKNOWN";
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "CHARGING";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "DISCHARGING";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "NOT_CHARGING";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "FULL";
        }
        return "";
    }

    /**
     * Returns the raw pair as "level/scale", e.g. "57/100" rather than a percentage; missing
     * extras give "-1/-1", and no battery intent at all gives "0/0".
     */
    @JavascriptInterface
    public String infoBatteryLevel()
    {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus == null) return "0/0";

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level + "/" + scale;
    }
    /**
     * Builds "versionName (versionCode)", e.g. "1.4 (14)", from this app's own package info; an
     * empty string if the lookup fails.
     */
    @JavascriptInterface
    public String infoVersion()
    {
        String ret;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            ret = pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e) {
            ret = "";
        }
        return ret;
    }
    /**
     * Returns a fixed host string; nothing is read or resolved.
     */
    @JavascriptInterface
    public String infoContentServer()
    {
        return "content-host.example";
    }
    /**
     * Blocks the bridge thread for a DNS lookup and returns the first address as text. A numeric
     * address comes back unchanged; an unknown host leaves the empty string.
     */
    @JavascriptInterface
    public String infoResolveName(String hostname)
    {
        String ret = "";
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            ret = addr.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            /* ignored */
        }
        return ret;
    }
    @JavascriptInterface
    public String infoVariant()
    {
        return mContext.getResources().getString(R.string.variant);
    }
    @JavascriptInterface
    public String infoAppName()
    {
        return mContext.getResources().getString(R.string.app_name);
    }
    /**
     * Tries a TCP connect with a 1000 ms timeout. Any exception gives false: an unresolved host, a
     * refused connection, a timeout, or a port outside 0..65535, which InetSocketAddress rejects.
     */
    @JavascriptInterface
    public boolean infoConnect(String address, int port)
    {
        // checks if a connection to address:port (TCP) can be established
        boolean ret = false;
        try {
            Socket s = new Socket();
            SocketAddress sa = new InetSocketAddress(address, port);
            s.connect(sa, 1000);
            ret = s.isConnected();
            s.close();
        }
        catch (Exception e) { /* ignored, ret is false */ }
        return ret;
    }
    /**
     * True once connect() finishes without an exception, which covers DNS, TCP and the TLS
     * handshake. The response code is never read, so a 404 or 500 still counts as success. The
     * host may carry a path, e.g. "example.com/ping".
     */
    @JavascriptInterface
    public boolean infoConnectHTTPS(String host)
    {
        /* check network connection */
        boolean ret = false;
        try {
            URL myUrl = new URL("https://" + host);
            HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();
            connection.disconnect();
            ret = true;
        } catch (Exception e) { /* ignored, return false */ }
        return ret;
    }

    /**
     * Only tests that some active network exists; its connected state is not checked, so a network
     * that is still connecting also returns true.
     */
    @JavascriptInterface
    public boolean infoConnected()
    {
        /* check network connection */
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null; // a connected or connecting network.
    }
    /**
     * Returns a fixed string held in the code.
     */
    @JavascriptInterface
    public String infoBuildDate()
    {
        return "20170411170544";
    }
    @JavascriptInterface
    public String infoModelName() {
        return Utils.getDeviceName();
    }
    /**
     * Combines release name and API level, e.g. "7.1.1 (25)".
     */
    @JavascriptInterface
    public String infoAndroidVersion() {
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
    @JavascriptInterface
    public void loadContentURL()
    {
        if (mContext == null) { return; }
        Runnable myRunnable = new Runnable() {
            public void run() {
                mContext.loadContentURL();
            }
        };
        mContext.runOnUiThread(myRunnable);
        return;
    }
    /**
     * Builds the page path from the files directory plus "/cache/index.html" and loads it straight
     * into the activity's WebView on the UI thread.
     */
    @JavascriptInterface
    public void loadStartpage()
    {
        if (mContext == null) { return; }
        Runnable myRunnable = new Runnable() {
            public void run() {
                mContext.mWebView.loadUrl("file://" + Utils.getFilesDir(mContext)+"/cache/index.html");
            }
        };
        mContext.runOnUiThread(myRunnable);
        return;
    }
    @JavascriptInterface
    public void reloadContent()
    {
        if (mContext == null) { return; }
        Runnable myRunnable = new Runnable() {
            public void run() {
                mContext.reload();
            }
        };
        mContext.runOnUiThread(myRunnable);
        return;
    }
    /**
     * Runs three steps in order. First it sets parameter index 4 to 1, the same call
     * setAllowEnergysave(true) makes. Then it writes a 1000 ms system screen-off timeout, which
     * fails without the write-settings permission; that failure is swallowed and the timeout stays
     * as it was. Last, it clears the keep-on and turn-on window flags on the UI thread, so the
     * short timeout can actually turn the screen off.
     */
    @JavascriptInterface
    public void sleep()
    {
        // sets the screen timeout to 1 sec.
        mContext.setParameter(4, 1);
        try {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
        }
        catch (Exception e) { /* ignored */ }

        // let the screen turn off again
        Runnable myRunnable = new Runnable() {
            public void run() {
                mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            }
        };
        mContext.runOnUiThread(myRunnable);
        return;
    }
    /**
     * Accepts "H:MM" with hours 0–23 and minutes 0–59 and stores the string exactly as given, so
     * "7:5" is kept unnormalised. "7:" splits to one part because trailing empty strings are
     * dropped, so it is ignored, as are "24:00" and "a:b".
     */
    @JavascriptInterface
    public void setWakeTimerStart(String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String[] parts = value.split(":");
        if (parts.length != 2) { return; }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("sleepTimerStart", value);
            edit.apply();
        } catch (NumberFormatException e) { /* ignored, do nothing */ }
    }
    /**
     * Same validation as setWakeTimerStart, but it writes the "sleepTimerStop" key.
     */
    @JavascriptInterface
    public void setWakeTimerStop(String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String[] parts = value.split(":");
        if (parts.length != 2) { return; }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("sleepTimerStop", value);
            edit.apply();
        } catch (NumberFormatException e) { /* ignored, do nothing */ }
    }

    /**
     * This getter and those that follow only read keys written elsewhere, and return the type's
     * default ("", false or 0) when a key is absent.
     */
    @JavascriptInterface
    public String getSocCode()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("socId", "");
    }
    @JavascriptInterface
    public String getWeather()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("weather", "");
    }
    @JavascriptInterface
    public String getDisplayData()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("displaydata", "");
    }
    @JavascriptInterface
    public String getPlaylist()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("playlist", "");
    }
    /**
     * The key holds epoch milliseconds. 0, also the default when the key is missing, means no
     * update yet and yields an empty string; any other value is formatted in the local date and
     * time style.
     */
    @JavascriptInterface
    public String getLastUpdate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long timestamp = prefs.getLong("lastUpdate", 0);
        if (timestamp == 0) return "";
        Date date = new Date(timestamp);
        return DateFormat.getDateTimeInstance().format(date);
    }
    /**
     * Returns a boxed Boolean, read from the preferences with false as the default.
     */
    @JavascriptInterface
    public Boolean getLastSuccess()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("lastUpdateSuccess", false);
    }
    @JavascriptInterface
    public int getErrorCount()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getInt("lastUpdateErrorCount", 0);
    }
    @JavascriptInterface
    public boolean getAssigned()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("assigned", false);
    }
    @JavascriptInterface
    public String getEPOSPrinter()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("epos", "");
    }
    /**
     * Stores only the on/off flag; the start and stop times live in separate keys set by
     * setWakeTimerStart and setWakeTimerStop.
     */
    @JavascriptInterface
    public void setWakeTimer(boolean onoff)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sleepTimer", onoff);
        edit.apply();
    }
    /**
     * A null launch intent means the package is missing or has no launcher entry; it is routed
     * into the not-found catch and ignored. The release broadcast is sent only after a launch
     * intent is found, and before the other app starts.
     */
    @JavascriptInterface
    public void launchApp(String packageName)
    {
        if (mContext == null) { return; }
        PackageManager manager = mContext.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            // send intent
            Intent intent = new Intent();
            intent.setAction("de.renvorio.voluntary_release");
            intent.putExtra("release", true);
            mContext.sendBroadcast(intent);

            mContext.startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore request
        }
    }

    /**
     * Returns -1 when there is no activity, otherwise whatever the activity's clearCache reports.
     */
    @JavascriptInterface
    public int clearCache()
    {
        if (mContext != null) {
            return mContext.clearCache();
        }
        else
            return -1;
    }

    /**
     * Same as the two-argument form with ignoreErrors set to false.
     */
    @JavascriptInterface
    public int playVideo(String url)
    {
        if (mContext != null) {
            return mContext.playVideo(url, false);
        }
        else
            return -1;
    }
    @JavascriptInterface
    public int playVideo(String url, boolean ignoreErrors)
    {
        if (mContext != null) {
            return mContext.playVideo(url, ignoreErrors);
        }
        else
            return -1;
    }
    /**
     * On API 23 and up, walks the regular codecs in list order and returns the maximum concurrent
     * instances of the first codec that lists the AVC type. Below API 23, or when no codec lists
     * AVC, it returns 0.
     */
    @JavascriptInterface
    public int getMaxVideos()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
                for (String type : mediaCodecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        Log.e("MDT", "match");
                        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        return capabilities.getMaxSupportedInstances();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Forwards the showDialog string unchanged to the activity's three-argument playVideo.
     */
    @JavascriptInterface
    public int playVideo(String url, boolean ignoreErrors, String showDialog)
    {
        if (mContext != null) {
            return mContext.playVideo(url, ignoreErrors, showDialog);
        }
        else
            return -1;
    }
    @JavascriptInterface
    public void writeReport(String report)
    {
        if (mContext != null) { Utils.appendReport(mContext, report); }
    }
    /**
     * Broadcasts the release action first, then reads current_blockhome, falling back to the
     * resource default. When home is not blocked, it fires a plain home intent and lets the system
     * pick the home app. When it is blocked, it asks for every home activity, skips this app's own
     * package, and explicitly starts the first other one that resolves. It then returns, so at
     * most one is launched; nothing starts if this app is the only home.
     */
    @JavascriptInterface
    public void useHomeButton()
    {
        if (mContext == null) { return; }

        // send intent
        Intent intent = new Intent();
        intent.setAction("de.renvorio.voluntary_release");
        intent.putExtra("release", true);
        mContext.sendBroadcast(intent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean block_home = prefs.getBoolean("current_blockhome", mContext.getResources().getBoolean(R.bool.blockhome));

        if (!block_home) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
        else {
            final PackageManager packageManager = mContext.getPackageManager();
            Intent homeQuery = new Intent(Intent.ACTION_MAIN);
            homeQuery.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(homeQuery, 0);
            if (resolveInfo.isEmpty()) { return; }
            // start the first other home screen that can be resolved
            for (ResolveInfo it : resolveInfo) {
                if (!it.activityInfo.packageName.equals(mContext.getPackageName())) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setPackage(it.activityInfo.packageName);
                    ResolveInfo mInfo = mContext.getPackageManager().resolveActivity(homeIntent, 0);
                    if (mInfo != null) {
                        Intent launchIntent = new Intent(homeIntent);
                        launchIntent.setClassName(mInfo.activityInfo.applicationInfo.packageName, mInfo.activityInfo.name);
                        launchIntent.setAction(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_HOME);
                        mContext.startActivity(launchIntent);
                        return;
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void setSleepOnDisconnectingPower(boolean onoff)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sleepOnNoPower", onoff);
        edit.apply();
    }
    @JavascriptInterface
    public void setSleepOnLowPower(boolean onoff)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sleepOnLowPower", onoff);
        edit.apply();
    }
    /**
     * The startOnPower flag written here is the one MdtBootIntent checks when power is connected.
     */
    @JavascriptInterface
    public void setStartOnPower(boolean onoff)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("startOnPower", onoff);
        edit.apply();
    }
    /**
     * The int is passed as a decimal string, e.g. 30 becomes "30", unlike the boolean setters
     * below, which pass 1 or 0.
     */
    @JavascriptInterface
    public void setTimeout(int onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(0, "" + onoff);
    }
    /**
     * Each boolean setter maps true to 1 and false to 0 at a fixed parameter index: 1 here, then
     * 2, 3, 4, 5 and 7 in the setters that follow.
     */
    @JavascriptInterface
    public void setTransmitPosition(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(1, onoff ? 1 : 0);
    }
    @JavascriptInterface
    public void setBlockHomeKey(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(2, onoff ? 1 : 0);
    }
    @JavascriptInterface
    public void setAutoStart(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(3, onoff ? 1 : 0);
    }
    @JavascriptInterface
    public void setAllowEnergysave(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(4, onoff ? 1 : 0);
    }
    @JavascriptInterface
    public void setFixScreen(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(5, onoff ? 1 : 0);
    }
    /**
     * The mode string is passed through unchecked at index 6.
     */
    @JavascriptInterface
    public void setRotationMode(String mode)
    {
        if (mContext == null) { return; }
        mContext.setParameter(6, mode);
    }
    @JavascriptInterface
    public void setAlwaysInFront(boolean onoff)
    {
        if (mContext == null) { return; }
        mContext.setParameter(7, onoff ? 1 : 0);
    }
    @JavascriptInterface
    public void sendLogs()
    {
        if (mContext == null) { return; }
        mContext.notifyTimeoutSendLogs();
    }
}
