/*
 * Robolectric tests that launch the player on a simulated device and drive it through its
 * JavaScript bridge, broadcasts, WebView client and settings screens. setUp points the server URLs
 * at a port that refuses, so nothing reaches a server, and launch fetches the player and the
 * bridge object it registered as "Android". Most checks read back default preferences, the last
 * URL the WebView loaded, or dialogs and toasts captured by Robolectric's shadows. idle lets the
 * device and the main looper run the work that broadcasts and runOnUiThread posted before the
 * assertions.
 */
package de.renvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import de.screen_editor.player.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The bundled page that loadContentURL falls back to while no cached index exists.
     */
    private static final String SUPPORT = "file:///android_asset/support/index.html";
    private Device device;
    private SharedPreferences prefs;
    private MdtMediaPlayerActivity player;
    private JSInterface js;

    @Before
    public void setUp() {
        device = new Device();
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // no server in these tests: the port on this machine refuses
        prefs.edit().putString("mainUrl", "http://127.0.0.1:1").putString("webSocketUrl", "ws://127.0.0.1:1/ws").apply();
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    /**
     * player and js are only set here, so each test calls launch before using them.
     */
    private void launch() {
        device.launch();
        player = device.activity(MdtMediaPlayerActivity.class);
        js = (JSInterface) shadowOf(player.mWebView).getJavascriptInterface("Android");
    }

    /**
     * Posted work, such as receiver callbacks and runOnUiThread blocks, only runs here, so tests
     * call this between an action and its checks.
     */
    private void idle() {
        device.handOn();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the cached index where loadContentURL looks for it; it is picked up at the next
     * launch or reload.
     */
    private File cachedIndex() throws IOException {
        File index = new File(Utils.getFilesDir(device.app) + "/cache/index.html");
        index.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(index)) {
            writer.write("<html>content</html>");
        }
        return index;
    }

    /** What the settings screen does when the user changes a setting. */
    private static boolean change(Preferences.PrefsFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        // The boolean is the listener's verdict: false refuses the value.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private String page() {
        return shadowOf(player.mWebView).getLastLoadedUrl();
    }

    /**
     * Without a cache, a fresh launch shows the support page, with the launcher gone, the player
     * in front and both services running.
     */
    @Test
    public void launcherOpensPlayerWithBridgeAndWatch() throws Exception {
        launch();
        assertEquals(SUPPORT, page());
        assertNotNull(js);
        assertNull(device.activity(MdtLauncherActivity.class));
        assertEquals(new ComponentName(device.app, MdtMediaPlayerActivity.class), device.front);
        assertNotNull(device.service(SurveilanceService.class));
        assertNotNull(device.service(UpdateService.class));
    }

    @Test
    public void launcherShowsCachedContent() throws Exception {
        File index = cachedIndex();
        launch();
        assertEquals("file://" + index.getAbsolutePath(), page());
    }

    @Test
    public void serviceBroadcastsReachTheBridgeAndReloadContent() throws Exception {
        launch();
        // Each broadcast lands in preferences through the player's receiver and comes back through
        // the bridge's getters.
        device.app.sendBroadcast(new Intent("de.renvorio.updateDone").putExtra("lastUpdateSuccess", Boolean.TRUE)
                .putExtra("lastUpdateErrorCount", 2).putExtra("lastUpdate", 1700000000000L));
        device.app.sendBroadcast(new Intent("de.renvorio.playlist").putExtra("playlist", "/user/demo/welcome_Mfd"));
        device.app.sendBroadcast(new Intent("de.renvorio.sendWeather").putExtra("weather", "{}")
                .putExtra("displaydata", "{\"DisplayName\":\"Lobby\"}").putExtra("epos", "printer"));
        device.app.sendBroadcast(new Intent("de.renvorio.assignmentPage").putExtra("code", "123456").putExtra("assigned", Boolean.TRUE));
        idle();
        assertTrue(js.getLastSuccess());
        assertEquals(2, js.getErrorCount());
        // The stored long is shown in the default locale's date-time format, so the expected text
        // is built with the same formatter.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(1700000000000L)), js.getLastUpdate());
        assertEquals("/user/demo/welcome_Mfd", js.getPlaylist());
        assertEquals("{\"DisplayName\":\"Lobby\"}", js.getDisplayData());
        assertEquals("printer", js.getEPOSPrinter());
        assertEquals("123456", js.getSocCode());
        assertTrue(js.getAssigned());

        // A cache written after launch is only shown once reloadContent makes loadContentURL
        // choose again.
        File index = cachedIndex();
        device.app.sendBroadcast(new Intent("de.renvorio.reloadContent"));
        idle();
        assertEquals("file://" + index.getAbsolutePath(), page());

        device.app.sendBroadcast(new Intent("de.renvorio.sleep"));
        idle();
        // sleep turns on the energy-save setting and clears the keep-screen-on flag that onCreate
        // set.
        assertTrue(prefs.getBoolean("current_energysave", false));
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void bridgeSettersChangeSettingsAndHomeKey() throws Exception {
        launch();
        // Each setter writes a key and reapplies the settings; idle runs the UI-thread part before
        // orientation and the home component are checked.
        js.setTimeout(30);
        js.setRotationMode("0");
        js.setFixScreen(true);
        js.setBlockHomeKey(true);
        idle();
        assertEquals("30", prefs.getString("current_timetoreload", ""));
        // Rotation "0" with fixing on becomes requested orientation 0, the landscape constant of
        // ActivityInfo.
        assertEquals(0, player.getRequestedOrientation());
        // Blocking the home key enables the MdtHomeScreen component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, device.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(device.app, MdtHomeScreen.class)));
        js.setAlwaysInFront(false);
        js.setAllowEnergysave(true);
        idle();
        // setAlwaysInFront(false) shows up as restartaftertimeout false on the running
        // SurveilanceService.
        assertFalse(device.service(SurveilanceService.class).restartaftertimeout);
        assertTrue(device.service(SurveilanceService.class).saveEnergy);

        js.setWakeTimerStart("07:30");
        js.setWakeTimerStop("8h");
        // Only 07:30 is stored; 8h and 25:00 are both rejected, so sleepTimerStop stays unset.
        js.setWakeTimerStop("25:00");
        assertEquals("07:30", prefs.getString("sleepTimerStart", ""));
        assertFalse(prefs.contains("sleepTimerStop"));

        js.set_volume_port(2, 70);
        // The most recent broadcast is the one the volume setter sent.
        Intent sent = shadowOf(device.app).getBroadcastIntents().get(shadowOf(device.app).getBroadcastIntents().size() - 1);
        assertEquals("de.renvorio.set_volume_port", sent.getAction());
        assertEquals(70, sent.getIntExtra("volume", 0));
        js.writeReport("line\nbreak");
        // The report line gets a prefix ending in ": ", and its line break becomes a space.
        assertTrue(Utils.getReport(device.app).endsWith(": line break\n"));
        // Launching a package that is not installed starts no activity and throws nothing.
        js.launchApp("com.example.missing");
        assertNull(shadowOf(device.app).peekNextStartedActivity());
    }

    @Test
    public void supportPageShowsCodeThroughTheBridge() throws Exception {
        cachedIndex();
        launch();
        // openSupport leaves the cached page for the bundled support page.
        js.openSupport();
        idle();
        assertEquals(SUPPORT, page());
        // The delimiter \A makes the scanner read the whole asset as one string.
        String html = new Scanner(device.app.getAssets().open("support/index.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("Android.getSocCode()"));
        // each call that the page's script makes answers on the bridge; one that throws stops the script
        Matcher call = Pattern.compile("Android\\.(\\w+)\\(\\)").matcher(html);
        while (call.find()) {
            // getMethod fails the test with NoSuchMethodException when the page calls a method the
            // bridge lacks, and the annotation check catches one that exists but is not exposed to
            // scripts.
            Method method = JSInterface.class.getMethod(call.group(1));
            assertNotNull(method.getName(), method.getAnnotation(JavascriptInterface.class));
            // A getter that throws on this fresh state fails the test through invoke.
            method.invoke(js);
        }
    }

    @Test
    public void videoPlaysOverThePageAndHidesAgain() {
        launch();
        VideoView video = player.findViewById(R.id.videoview);
        // An empty url returns -1 without touching the view.
        assertEquals(-1, js.playVideo(""));
        // 0 only means accepted; the dialog and the visible view appear after idle runs the posted
        // playback.
        assertEquals(0, js.playVideo("file:///sdcard/a.mp4", false, "Lädt"));
        idle();
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lädt", shadowOf(wait).getMessage().toString());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("file:///sdcard/a.mp4", shadowOf(video).getVideoURIString());
        // The listeners are fired by hand, since Robolectric plays no media.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(wait.isShowing());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());

        // With errors ignored, an error hides the view but opens no dialog, so the latest dialog
        // is still the loading one.
        js.playVideo("file:///sdcard/b.mp4", true);
        idle();
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.GONE, video.getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == wait);
        // The one-argument bridge form reports errors, so this time a new dialog shows.
        js.playVideo("file:///sdcard/b.mp4");
        idle();
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(js.getMaxVideos() >= 0);
    }

    @Test
    public void locationIsStoredSentAndShown() {
        LocationManager locations = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // transmitlocation makes launch store the last known fix; later fixes reach the listener
        // registered on the main looper.
        prefs.edit().putBoolean("transmitlocation", true).apply();
        launch();
        assertEquals(52.52f, device.app.getSharedPreferences("MDT", 0).getFloat("Lat", 0), 0.001f);
        // The stored 52.52f widened to double appears as 52.5200004578, not 52.52, and 13.405f as
        // 13.4049997330.
        assertTrue(Utils.getParameters(device.app, "http://host/x").endsWith("&N=52.5200004578&E=13.4049997330"));

        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(48.14);
        moved.setLongitude(11.58);
        shadowOf(locations).simulateLocation(moved);
        idle();
        assertEquals(11.58f, device.app.getSharedPreferences("MDT", 0).getFloat("Lng", 0), 0.001f);

        // With no app password set, back opens the settings straight away.
        player.onBackPressed();
        idle();
        Preferences settings = device.activity(Preferences.class);
        Preference loc = ((Preferences.PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("transmitlocation");
        // The summary uses the latest fix, formatted with two decimals in the default locale.
        assertEquals(String.format("N %1.2f, E %1.2f", 48.14f, 11.58f), loc.getSummary().toString());
    }

    @Test
    public void settingsOpenBehindTheAppPassword() throws Exception {
        launch();
        player.onBackPressed();
        idle();
        Preferences settings = device.activity(Preferences.class);
        Preferences.PrefsFragment fragment = (Preferences.PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The dummy field stores the hash of "geheim" in apppasswd, which the back key checks
        // later.
        change(fragment, "apppasswd_dummy", "geheim");
        // A non-number is refused and the wrongtimeout dialog shows.
        assertFalse(change(fragment, "timetoreload", "zehn"));
        assertEquals(settings.getString(R.string.settings_wrongtimeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 5 is accepted, yet the summary then reads 10s, not 5s.
        assertTrue(change(fragment, "timetoreload", "5"));
        assertEquals(settings.getString(R.string.settings_timeoutafter) + " 10s", fragment.findPreference("timetoreload").getSummary());
        File cached = new File(Utils.getFilesDir(device.app) + "/cache/a/b.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // The tree holds one directory and one file; the toast reports 2, the directory is gone
        // and checkPlaylist was the last broadcast.
        change(fragment, "clearCacheAction", true);
        assertEquals(String.format(settings.getString(R.string.cache_cleared), 2), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.getParentFile().exists());
        assertEquals("de.renvorio.checkPlaylist", shadowOf(device.app).getBroadcastIntents()
                .get(shadowOf(device.app).getBroadcastIntents().size() - 1).getAction());
        // Switching language changes the default locale once idle runs the posted work.
        change(fragment, "language", "en");
        idle();
        assertEquals("en", Locale.getDefault().getLanguage());
        settings.finish();
        idle();

        // A wrong password gives a toast and leaves the settings closed.
        player.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("falsch");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Falsches Passwort", ShadowToast.getTextOfLatestToast());
        assertNull(device.activity(Preferences.class));

        player.onBackPressed();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("geheim");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings = device.activity(Preferences.class);
        assertNotNull(settings);

        // The device config toast combines display name, playlist and last update; with no
        // lastUpdate stored it reads Nie.
        prefs.edit().putString("displaydata", "{\"DisplayName\":\"Lobby\"}").putString("playlist", "/user/demo/welcome_Mfd").apply();
        shadowOf(settings).clickMenuItem(R.id.menu_deviceconfig);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Name: Lobby\nPlayliste: /user/demo/welcome_Mfd\nLetztes Update: Nie"));
    }

    @Test
    public void logScreenShowsClearsAndMailsTheLog() {
        launch();
        player.onBackPressed();
        idle();
        shadowOf(device.activity(Preferences.class)).clickMenuItem(R.id.menu_log);
        idle();
        LogView log = device.activity(LogView.class);
        TextView text = log.findViewById(R.id.logviewtext);
        assertTrue(text.getText().toString().contains("PageStarted: " + SUPPORT));
        // The buttons sit in the first child of the text view's grandparent: the first clears the
        // log, the second sends it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) text.getParent().getParent()).getChildAt(0);
        buttons.getChildAt(0).performClick();
        // After clearing, the text is only the log_new line, and that same text is what the mail
        // intent carries.
        assertEquals(log.getString(R.string.log_new), text.getText().toString());
        buttons.getChildAt(1).performClick();
        Intent mail = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(log.getString(R.string.log_new), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageEventsAreLoggedAndRecorded() {
        launch();
        MdtWebViewClient client = (MdtWebViewClient) shadowOf(player.mWebView).getWebViewClient();
        client.onPageStarted(player.mWebView, "https://example.org/page", null);
        // A remote page start sets webviewLocal false and is logged.
        assertFalse(prefs.getBoolean("webviewLocal", true));
        assertTrue(Utils.getLog(device.app).endsWith(": PageStarted: https://example.org/page\n"));
        // A load error sends the WebView back to the support page.
        client.onReceivedError(player.mWebView, -2, "offline", "https://example.org/page");
        assertEquals(SUPPORT, page());

        // With logging off, the local page start still sets webviewLocal but adds nothing to the
        // log.
        prefs.edit().putBoolean("logging", false).apply();
        String log = Utils.getLog(device.app);
        player.loadUrl(SUPPORT);
        idle();
        assertTrue(prefs.getBoolean("webviewLocal", false));
        assertEquals(log, Utils.getLog(device.app));
    }
}
