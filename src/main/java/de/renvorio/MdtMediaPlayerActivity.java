/*
 * Shows content in a WebView, with a VideoView that can cover it, and exposes itself to page
 * scripts through a JSInterface bound as "Android". Service broadcasts are written into the
 * default SharedPreferences, where the bridge reads them; some of them also reload the page or
 * call the bridge's sleep. Settings changed from the page go through setParameter into
 * preferences, and applyParameters then puts them into effect: home key block, screen rotation and
 * network location updates. The back key opens the Preferences screen, behind a password when one
 * is set.
 */
package de.renvorio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import de.screen_editor.player.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Extends DefaultActivity, so the stored language is applied in super.onCreate before the layout
 * is inflated here.
 */
public class MdtMediaPlayerActivity extends DefaultActivity {
    // settings behind the indices of setParameter, as JSInterface's setters name them
    private static final String[] parameters = {"timetoreload", "transmitlocation", "blockhome", "autostart",
            "energysave", "fix_screen_rotation", "screen_rotation", "restartaftertimeout"};

    public WebView mWebView;
    private VideoView mVideoView;
    private JSInterface jsInterface;
    private LocationManager locationManager;

    /**
     * Each fix from the network provider goes straight to storeLocation; the other callbacks do
     * nothing.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            storeLocation(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onProviderDisabled(String provider) { }
    };

    // state sent by UpdateService and Downloader, kept where JSInterface and Preferences read it
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // One editor collects the extras of whichever action arrived; reloadContent and sleep
            // carry none, so they reach apply with nothing changed.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if ("de.renvorio.updateDone".equals(action)) {
                // Missing extras fall back to false, 0 and 0, so a bare updateDone overwrites the
                // stored status rather than keeping the old one.
                edit.putBoolean("lastUpdateSuccess", intent.getBooleanExtra("lastUpdateSuccess", false));
                edit.putInt("lastUpdateErrorCount", intent.getIntExtra("lastUpdateErrorCount", 0));
                edit.putLong("lastUpdate", intent.getLongExtra("lastUpdate", 0));
            } else if ("de.renvorio.playlist".equals(action)) {
                edit.putString("playlist", intent.getStringExtra("playlist"));
            } else if ("de.renvorio.sendWeather".equals(action)) {
                edit.putString("weather", intent.getStringExtra("weather"));
                edit.putString("displaydata", intent.getStringExtra("displaydata"));
                edit.putString("epos", intent.getStringExtra("epos"));
            } else if ("de.renvorio.assignmentPage".equals(action)) {
                // The registration code arrives as the extra "code" but is stored under "socId".
                edit.putString("socId", intent.getStringExtra("code"));
                edit.putBoolean("assigned", intent.getBooleanExtra("assigned", false));
            }
            // apply writes to disk later, but the in-memory values are visible at once to the
            // loadContentURL below and to the bridge.
            edit.apply();

            // An assignment change also reloads, so the page is chosen again according to whether
            // the cached index now exists.
            if ("de.renvorio.reloadContent".equals(action) || "de.renvorio.assignmentPage".equals(action)) {
                loadContentURL();
            } else if ("de.renvorio.sleep".equals(action)) {
                jsInterface.sleep();
            }
        }
    };

    /**
     * Order matters: the bridge is added before the first loadUrl so the page's script finds
     * Android, and locationManager is set before applyParameters, whose UI-thread part runs at
     * once here and uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep screen on, turn it on and show over the keyguard
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.main);
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        // Scripts are needed for the bridge, and file access for the cached index under the app's
        // files directory.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new MdtWebViewClient(this));
        jsInterface = new JSInterface(this);
        mWebView.addJavascriptInterface(jsInterface, "Android");

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.renvorio.updateDone");
        filter.addAction("de.renvorio.playlist");
        filter.addAction("de.renvorio.sendWeather");
        filter.addAction("de.renvorio.assignmentPage");
        filter.addAction("de.renvorio.reloadContent");
        filter.addAction("de.renvorio.sleep");
        // Registered here and removed in onDestroy, so broadcasts are handled for the whole life
        // of the activity, also while it is not in front.
        registerReceiver(receiver, filter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        applyParameters();
        loadContentURL();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate and applyRotationAndLocation; removeUpdates
        // also runs when location was never requested.
        unregisterReceiver(receiver);
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Reads only current_ keys. Rotation is set only while fixing is on, so turning fixing off
     * leaves the last requested orientation in place.
     */
    private void applyRotationAndLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("current_fix_screen_rotation", false)) {
            try {
                // The rotation setting is a string, e.g. "0", parsed into a requested-orientation
                // constant; a non-number is logged and ignored.
                setRequestedOrientation(Integer.parseInt(prefs.getString("current_screen_rotation", getString(R.string.screen_rotation))));
            } catch (NumberFormatException e) {
                Utils.appendLog(this, "screen_rotation: " + e.getLocalizedMessage());
            }
        }
        // Dropping the listener first lets this run on every settings change without stacking
        // registrations, and stops updates when transmitting is off.
        locationManager.removeUpdates(locationListener);
        if (prefs.getBoolean("current_transmitlocation", false)) {
            try {
                // The last known fix gives a position right away; it may be null, which
                // storeLocation ignores.
                storeLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                // Updates at most every 60000 ms with no minimum distance, delivered on the main
                // looper; a missing permission or provider ends in the catch and is logged.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, locationListener, getMainLooper());
            } catch (Exception e) {
                Utils.appendLog(this, "location: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes to the separate "MDT" preferences file, not the default one; the coordinates are
     * narrowed to float, so 52.52 is kept as 52.52f.
     */
    private void storeLocation(Location location) {
        if (location == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPreferences("MDT", 0).edit();
        edit.putFloat("Lat", (float) location.getLatitude());
        edit.putFloat("Lng", (float) location.getLongitude());
        edit.apply();
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadContentURL() {
        File index = new File(Utils.getFilesDir(this) + "/cache/index.html");
        if (index.exists()) {
            loadUrl("file://" + index.getAbsolutePath());
        } else {
            loadUrl("file:///android_asset/support/index.html");
        }
    }

    public void reload() {
        mWebView.reload();
    }

    /**
     * index picks a key from parameters, e.g. 2 is blockhome, and any nonzero value stores true.
     * An index outside 0 to 7 throws ArrayIndexOutOfBoundsException before anything is written.
     */
    public void setParameter(int index, int value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(parameters[index], value != 0).apply();
        applyParameters();
    }

    /**
     * Same as the int form but stores text, as for timetoreload or screen_rotation; all settings
     * are applied again after each single change.
     */
    public void setParameter(int index, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(parameters[index], value).apply();
        applyParameters();
    }

    /** Takes the settings into effect: home key, rotation, location and the watch. */
    private void applyParameters() {
        // Runs first, because the check below and applyRotationAndLocation read the current_ keys,
        // not the keys setParameter writes.
        Utils.mapValues(this);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("current_blockhome", false)) {
            Utils.registerForHomeButton(this);
        } else {
            Utils.unregisterForHomeButton(this);
        }
        // setParameter is reached from bridge calls, which WebView does not run on the main
        // thread, so orientation and location work is moved there; called from onCreate, it runs
        // at once.
        runOnUiThread(new Runnable() {
            public void run() {
                applyRotationAndLocation();
            }
        });
        Utils.startSurveilanceService(this);
    }

    /**
     * Returns the count from Utils.clearCache, then broadcasts checkPlaylist so the playlist is
     * checked again and the emptied cache can be refilled.
     */
    public int clearCache() {
        int cnt = Utils.clearCache(this);
        Intent intent = new Intent();
        intent.setAction("de.renvorio.checkPlaylist");
        sendBroadcast(intent);
        return cnt;
    }

    public int playVideo(String url, boolean ignoreErrors) {
        return playVideo(url, ignoreErrors, null);
    }

    /**
     * Returns -1 for a null or empty url and 0 otherwise, immediately; playback is set up later on
     * the UI thread, so 0 does not mean the video can play.
     */
    public int playVideo(final String url, final boolean ignoreErrors, final String showDialog) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The optional dialog shows the showDialog text until the video is prepared or
                // fails.
                final AlertDialog dialog = showDialog == null ? null
                        : new AlertDialog.Builder(MdtMediaPlayerActivity.this).setMessage(showDialog).show();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (dialog != null) dialog.dismiss();
                    }
                });
                // When the video ends the view hides, showing the page beneath again.
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mVideoView.setVisibility(View.GONE);
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (dialog != null) dialog.dismiss();
                        mVideoView.setVisibility(View.GONE);
                        Utils.appendLog(MdtMediaPlayerActivity.this, "playVideo error " + what + ": " + url);
                        // With ignoreErrors set, only the log entry remains.
                        if (!ignoreErrors) {
                            new AlertDialog.Builder(MdtMediaPlayerActivity.this)
                                    .setMessage("Video kann nicht abgespielt werden: " + url)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                        return true;
                    }
                });
                // The listeners are set before the URI, so they belong to this playback and
                // replace those of any earlier call.
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoURI(Uri.parse(url));
                mVideoView.start();
            }
        });
        return 0;
    }

    /**
     * Posts the log and report from a new thread, since Android refuses network calls on the main
     * thread; the outcome only goes to the log.
     */
    public void notifyTimeoutSendLogs() {
        final Context ctx = this;
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                String url = prefs.getString("mainUrl", getString(R.string.mainUrl)) + "/log.php";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("log", Utils.getLog(ctx));
                params.put("report", Utils.getReport(ctx));
                JSONObject result = new HttpConnector().performPOSTRequest(url + Utils.getParameters(ctx, url), params);
                // A null result, e.g. from a refused connection, is logged as failed.
                Utils.appendLog(ctx, "sendLogs: " + (result != null ? result.toString() : "failed"));
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // An empty password opens the settings directly; otherwise apppasswd holds a SHA1 value
        // that is compared with the hash of what the user types.
        final String passwd = PreferenceManager.getDefaultSharedPreferences(this).getString("apppasswd", "");
        if ("".equals(passwd)) {
            startActivity(new Intent(this, Preferences.class));
            return;
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("Passwort")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.SHA1(input.getText().toString()).equals(passwd)) {
                            startActivity(new Intent(MdtMediaPlayerActivity.this, Preferences.class));
                        } else {
                            Toast.makeText(MdtMediaPlayerActivity.this, "Falsches Passwort", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }
}
