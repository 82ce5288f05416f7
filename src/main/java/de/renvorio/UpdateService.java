/*
 * Runs a background service that polls a server for the device's playlist and listens on a
 * WebSocket for push requests, then broadcasts weather, playlist and assignment state to receivers
 * in the app. All timed work runs as Runnables on one HandlerThread. PlaylistUpdater calls
 * checkPlaylist, which registers the device first when no credentials are stored; otherwise it
 * posts the stored id and secret and hands download work to Downloader on the same handler. The
 * WebSocket side connects with a doubling back-off, subscribes under the stored id, sends a status
 * message every minute while open, and on a content-update message either downloads a named
 * playlist directly or triggers an immediate check. The id and secret saved in prefFile are the
 * shared state both paths read.
 */
package de.renvorio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.GenericData;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.ion.conscrypt.ConscryptMiddleware;

import de.screen_editor.player.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class UpdateService extends Service {
    public static String prefFile = "de.renvorio_SE_preferences.xml";
    private HandlerThread handlerThread;
    private Handler handler;
    private StatusUpdater statusUpdater;
    private PlaylistUpdater playlistUpdater;
    /**
     * Null while disconnected: set only after a successful connect and cleared in the closed
     * callback, and updateStatus and register test it before sending.
     */
    private WebSocket webSocket;
    private String mainUrl;
    private String webSocketUrl;
    private NetHttpTransport transport;
    private HttpRequestFactory requestFactory;
    private JacksonFactory jsonFactory;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver receiver;
    /**
     * Not private and changed at runtime: doubled after each failed connect and reset to 3000 on
     * success, so it holds the current back-off delay rather than a constant.
     */
    int webSocketInterval = 3000;     // Initial reconnect delay 3 seconds
    private int statusInterval = 60000;   // Send status every minute

    // Send assignmentPage state to broadcast(s) listening
    private void assignmentPage(Boolean assigned) {
        // Reads socId on every call, so the broadcast carries the current code, or an empty string
        // before registration.
        SharedPreferences prefs = getSharedPreferences(UpdateService.prefFile, 0);

        Intent localIntent = new Intent();
        localIntent.setAction("de.renvorio.assignmentPage");
        localIntent.putExtra("code", prefs.getString("socId", ""));
        localIntent.putExtra("assigned", assigned);
        sendBroadcast(localIntent);
    }

    // Send weather data to broadcast(s) listening
    private void sendWeather(String weather, String displaydata, String epos) {
        Intent localIntent = new Intent();
        localIntent.setAction("de.renvorio.sendWeather");
        localIntent.putExtra("weather", weather);
        localIntent.putExtra("displaydata", displaydata);
        localIntent.putExtra("epos", epos);
        sendBroadcast(localIntent);
    }

    // Send current playlist to broadcast(s) listening
    private void sendPlaylist(String playlistname) {
        Intent localIntent = new Intent();
        localIntent.setAction("de.renvorio.playlist");
        localIntent.putExtra("playlist", playlistname);
        sendBroadcast(localIntent);
    }

    // WebSocket sets this as a timer-Handler to send regular status messages and keep connection alive
    private class StatusUpdater implements Runnable {
        @Override
        public void run() {
            updateStatus();
        }
    }

    /**
     * Runs on the handler thread through StatusUpdater. While a socket is held, it sends [2,
     * "dummy", "code/<socId>"] when an id exists and re-posts itself. The one-minute loop
     * therefore continues only while webSocket is non-null: once the closed callback nulls it, the
     * next run neither sends nor re-posts.
     */
    private void updateStatus() {
        try {
            if (webSocket != null) {
                SharedPreferences prefs = getSharedPreferences(UpdateService.prefFile, 0);
                if (prefs.contains("socId")) {
                    String socId = prefs.getString("socId", "");
                    ArrayList<Object> list = new ArrayList<>();
                    list.add(2);
                    list.add("dummy");
                    list.add("code/"+socId);
                    String statusMessage = jsonFactory.toString(list);
                    webSocket.send(statusMessage);
                }
                // re-schedule updater handler
                handler.postDelayed(statusUpdater, statusInterval);
            }
        } catch (Exception e) {
            Log.i("MDT", "WebSocket updateStatus ERROR", e);
        }
    }

    // Connect to WebSocket Server and setup callbacks
    private void tryWebsocket() {

        // If a socket is already held, a queued retry does nothing, so only one connection is
        // opened at a time.
        if (webSocket == null) {
            AsyncHttpClient.getDefaultInstance().websocket(webSocketUrl, "screenEditor", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket websocket) {

                    // WebSocket Connection problem
                    if (ex != null) {
                        Log.i("MDT", "WebSocket Connect ERROR", ex);
                        // The retry waits for the current delay before it is doubled: attempts
                        // wait 3000, 6000, 12000 … 384000 ms. Since 384000 is still below 600000,
                        // it doubles once more to 768000, and after that the delay stays at 768000
                        // ms.
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    tryWebsocket();
                                }
                            }, webSocketInterval);
                        if (webSocketInterval < 600000) { // Stop doubling once the interval reaches 10 minutes
                            webSocketInterval *= 2;     // Increase connection reattempt interval
                        }
                        return;
                    }

                    // WebSocket Connected
                    webSocket = websocket;
                    webSocketInterval = 3000;   // Reset initial connection interval
                    Log.i("MDT", "WebSocket connected");
                    // Removing first keeps a single status task pending even if one from an
                    // earlier connection was still queued.
                    handler.removeCallbacks(statusUpdater);
                    handler.postDelayed(statusUpdater, statusInterval);

                    // Set WebSocket message receive callback
                    websocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String message) {
                            Log.i("MDT", "WebSocket msg: " + message);
                            try {
                                // The frame is a JSON array, and only type 8 is handled; its third
                                // element is itself parsed as a PlaylistResponse. The cast expects
                                // the first number as a BigDecimal, and intValueExact throws on a
                                // fractional value; any parse or cast error ends in the catch
                                // below.
                                ArrayList<Object> list = jsonFactory.createJsonParser(message).parse(ArrayList.class);
                                if (((BigDecimal)list.get(0)).intValueExact() == 8) {   // Message
                                    PlaylistResponse data = jsonFactory.createJsonParser(list.get(2).toString()).parse(PlaylistResponse.class);
                                    if (data.getMessage().equals("requestContentUpdate")) {
                                        String user = data.getUser();
                                        String playlist = data.getProject();
                                        if (user != null && playlist != null) {
                                            // Only a trailing ".mfd" is replaced, so playlist
                                            // "show.mfd" for user "u" gives mainUrl +
                                            // "/user/u/show_Mfd/". Any other name is appended
                                            // unchanged, with no trailing slash.
                                            final String playlistUrl = mainUrl + "/user/" + user + "/" + playlist.replaceAll("\\.mfd$", "_Mfd/");

                                            // Load new/updated playlist by HTTP download from server
                                            handler.post(new Downloader(playlistUrl, UpdateService.this, null));
                                        } else {
                                            // trigger server request now
                                            handler.removeCallbacks(playlistUpdater);
                                            handler.post(playlistUpdater);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("MDT", "WebSocket message ERROR", e);
                            }
                        }
                    });

                    // Setup WebSocket closed callback
                    websocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            // Clearing the field first lets the delayed tryWebsocket pass its null
                            // check. The delay is normally 3000 ms here, because the last
                            // successful connect reset it.
                            webSocket = null;
                            // Reconnect after delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryWebsocket();
                                }
                            }, webSocketInterval);
                            handler.removeCallbacks(statusUpdater); // remove periodic status updates
                            Log.i("MDT", "WebSocket closed", ex);
                        }
                    });

                    // Subscribe to update messages
                    SharedPreferences prefs = UpdateService.this.getSharedPreferences(UpdateService.prefFile, 0);
                    if (prefs.contains("socId")) {
                        String socId = prefs.getString("socId", "");
                        Log.i("MDT", "WebSocket subscribe: " + socId);
                        try {
                            ArrayList<Object> list = new ArrayList<>();
                            list.add(5);
                            list.add("code/"+socId);
                            String socketMessage = jsonFactory.toString(list);
                            websocket.send(socketMessage);
                        } catch (Exception e) {
                            Log.i("MDT", "WebSocket subscription ERROR", e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use Conscrypt for TLS connections of the async HTTP client
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getDefaultInstance();
        asyncHttpClient.insertMiddleware(new ConscryptMiddleware(this, asyncHttpClient.getSSLSocketMiddleware()));

        // Thread and asynchron timer handler
        handlerThread = new HandlerThread("UpdateService", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Handler bound to the background looper: every Runnable posted here, including playlist
        // checks, downloads and WebSocket retries, runs one at a time on this thread.
        handler = new Handler(handlerThread.getLooper());
        statusUpdater = new StatusUpdater();
        playlistUpdater = new PlaylistUpdater();


        // Server URLs come from the default preferences, a different store from prefFile, and fall
        // back to string resources. They are read once here, so changes take effect only when the
        // service is created again.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mainUrl = sp.getString("mainUrl", getString(R.string.mainUrl));
        webSocketUrl = sp.getString("webSocketUrl", getString(R.string.webSocketUrl));
        transport = new NetHttpTransport();
        requestFactory = transport.createRequestFactory();
        jsonFactory = new JacksonFactory();
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UpdateService");

        // try connecting to WebSocket after initialisation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { tryWebsocket(); }
        }, 2000);

        // Register to receive checkPlaylist broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.renvorio.checkPlaylist");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("de.renvorio.checkPlaylist")) {
                    SharedPreferences.Editor edit = context.getSharedPreferences(UpdateService.prefFile, 0).edit();
                    // Removing manifestmd5 causes the next check to fetch the playlist again.
                    edit.remove("manifestmd5");     // Force download playlist
                    edit.apply();
                    // Remove-then-post drops a pending delayed check, so the forced one runs next
                    // instead of up to ten minutes later.
                    handler.removeCallbacks(playlistUpdater);
                    handler.post(playlistUpdater);
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // All steps share one try, so an exception in an earlier step skips the later ones,
            // including unregisterReceiver.
            transport.shutdown();
            AsyncHttpClient.getDefaultInstance().getServer().stop();
            handlerThread.quit();
            // Unregister broadcast receiver
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.i("MDT", "UpdateService Shutdown ERROR", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command cancels any scheduled check and runs one right away, so repeated
        // starts leave a single pending check.
        handler.removeCallbacks(playlistUpdater);
        handler.post(playlistUpdater);

        // keep the service running until it is explicitly stopped
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: binding returns no interface.
        return null;
    }

    // Register with server to receive a unique key
    private Boolean register() {
        try {
            SharedPreferences prefs = getSharedPreferences(prefFile, 0);

            // Post registration request
            String mac = Utils.getUniqueId(this);
            GenericUrl requestUrl = new GenericUrl(mainUrl+"/register.php");
            GenericData postData = new GenericData();
            postData.put("os", "Android");
            postData.put("mac", mac);
            JsonHttpContent requestContent = new JsonHttpContent(jsonFactory, postData);

            HttpResponse request = requestFactory.buildPostRequest(requestUrl, requestContent).execute();

            // Evaluate registration response
            RegisterResponse plResp;
            plResp = jsonFactory.createJsonParser(request.getContent()).parse(RegisterResponse.class);
            request.disconnect();

            // Save id and secret to preferences
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("socId", plResp.getId());
            edit.putString("socSecret", plResp.getSecret());

            // Save already installed android version
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            edit.putString("android", pInfo.versionName );
            edit.putString("androidCode", pInfo.versionCode+"");

            // apply writes to disk asynchronously but updates the in-memory values at once, so the
            // check posted below already sees the new credentials.
            edit.apply();

            // send weather
            sendWeather("", "", "");    // No weather info available until next server call

            // send playlist
            sendPlaylist("");

            // send assignment page
            assignmentPage(false);

            // Subscribe to updates on websocket
            if (webSocket != null) {
                ArrayList<Object> list = new ArrayList<>();
                list.add(5);
                list.add("code/" + plResp.getId());
                String socketMessage = jsonFactory.toString(list);
                webSocket.send(socketMessage);
            }

            // Get playlist at next opportunity
            handler.removeCallbacks(playlistUpdater);
            handler.post(playlistUpdater);
            // Because a check was posted just above, returning false keeps checkPlaylist's finally
            // from replacing it with a ten-minute delay.
            return false;   // Does not need to retry
        } catch (Exception e) {
            Log.i("MDT", "register ERROR", e);
            return true;    // need to retry later
        }
    }

    /**
     * Holds a partial wake lock for the whole run and releases it in finally on every path.
     * retryLater starts true and only a successful register() clears it. Every other outcome,
     * including a normal download hand-off and a caught error, schedules the next check ten
     * minutes out.
     */
    private void checkPlaylist() {
        // Using a Wakelock to keep operating when device goes to sleep
        wakeLock.acquire();
        Boolean retryLater = true;

        try {
            // No connectivity check before the request
            SharedPreferences prefs = getSharedPreferences(prefFile, 0);

            // Has device been registered already?
            if (!prefs.contains("socId") || !prefs.contains("socSecret")) {
                // On success, register() has already posted an immediate check, so retryLater
                // becomes false and no delayed check is added.
                retryLater = register();
                return;
            }

            // Post manifest update request
            GenericUrl requestUrl = new GenericUrl(mainUrl+"/playlist.php");
            GenericData postData = new GenericData();
            postData.put("id", prefs.getString("socId", ""));
            postData.put("secret", prefs.getString("socSecret", ""));

            // Transmit already installed android version
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            postData.put("android", pInfo.versionName );
            postData.put("androidCode", pInfo.versionCode+"");

            JsonHttpContent requestContent = new JsonHttpContent(new JacksonFactory(), postData);

            HttpResponse request = requestFactory.buildPostRequest(requestUrl, requestContent).execute();

            // Evaluate manifest response
            Playlist2Response plResp;
            plResp = jsonFactory.createJsonParser(request.getContent()).parse(Playlist2Response.class);
            request.disconnect();

            // Get epos parameter

            Object eposObj = plResp.get("epos");
            // A missing epos gives null, which the cast passes through unchanged. A non-string
            // value throws ClassCastException and falls back to an empty string.
            String epos;
            try {
                epos = (String) eposObj;
            } catch(Exception e1) {
                epos = "";
            }


            // send weather and epos
            sendWeather(jsonFactory.toString(plResp.get("Weather")), jsonFactory.toString(plResp.get("displaydata")), epos);

            // get playlist(s)
            if (plResp.getType().equals("retrylater")) {
                return;     // Skip the rest; finally still schedules the retry
            }

            // Server requests a new registration
            if (plResp.getType().equals("rekey") || plResp.getType().equals("error")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("socId");           // Remove device key from preferences to trigger new registration
                edit.remove("socSecret");
                edit.remove("manifestmd5");
                edit.apply();

                String filesDir = Utils.getFilesDir(this);
                File cacheDir = new File(filesDir+"/cache/");   // Remove all cached data
                Utils.delete(cacheDir, false);

                // send assignment page
                assignmentPage(false);

                // As above: on success register() has posted an immediate check, else retry later.
                retryLater = register();
                return;
            }

            ArrayList<PlaylistEntry> oldManifest;
            // No playlist, whether null or an empty string, means there is nothing to show. The
            // cache is cleared, listeners get an empty playlist, and the manifest hash is dropped
            // so the next non-empty reply downloads again. The page then shows the server's
            // assigned flag.
            if (plResp.getPlaylist() == null || plResp.getPlaylist().isEmpty()) {
                String filesDir = Utils.getFilesDir(this);
                File cacheDir = new File(filesDir+"/cache/");   // Remove all cached data
                Utils.delete(cacheDir,false);

                // send playlist
                sendPlaylist("");

                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("manifestmd5");             // Force download of playlist
                edit.apply();

                // send assignment page
                assignmentPage(plResp.getAssigned());

            } else {
                // The response's manifest field is a JSON array string, parsed here into
                // PlaylistEntry objects. No slash is inserted between mainUrl and the playlist, so
                // a playlist of "/p" yields mainUrl + "/p/".
                oldManifest = (ArrayList<PlaylistEntry>) jsonFactory.createJsonParser(plResp.getManifest()).parseArray(ArrayList.class, PlaylistEntry.class);

                // send playlist
                sendPlaylist(plResp.getPlaylist());

                // Start Asynchronous Download of new/updated media files
                handler.post(new Downloader(mainUrl+plResp.getPlaylist()+"/", this, oldManifest));
            }
        } catch (Exception e) {
            Log.i("MDT", "checkPlaylist ERROR", e);
        } finally {
            wakeLock.release();
            if (retryLater) {
                // Remove-then-post keeps at most one pending check, replacing any that was already
                // queued.
                handler.removeCallbacks(playlistUpdater);
                handler.postDelayed(playlistUpdater, 600000);   // retry in 10 minutes
            }
        }
    }

    // Handler task to trigger Playlist updates
    private class PlaylistUpdater implements Runnable {
        @Override
        public void run() {
            checkPlaylist();
        }
    }
}
