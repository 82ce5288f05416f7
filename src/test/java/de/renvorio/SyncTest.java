/*
 * Robolectric tests of content sync against a local ContentServer that serves a demo/welcome
 * project from a temporary folder. setUp points mainUrl and webSocketUrl at that server;
 * registered launches the device and waits until the app has a code and has asked for its
 * playlist. Tests then change the server's device record and trigger checkPlaylist or a push, and
 * check the cache directory, the preferences the services wrote and the page the player shows.
 * await advances the device in 100 ms steps and checks its condition between them.
 */
package de.renvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The temporary folder is the server's content root; the project lives at demo/welcome inside
     * it.
     */
    @Rule
    public TemporaryFolder content = new TemporaryFolder();
    private Device device;
    private ContentServer server;
    private SharedPreferences prefs;
    private SharedPreferences servicePrefs;
    private File cache;

    @Before
    public void setUp() throws Exception {
        File project = content.newFolder("demo", "welcome");
        Files.write(new File(project, "index.html").toPath(), "<html>welcome</html>".getBytes(StandardCharsets.UTF_8));
        new File(project, "img").mkdir();
        Files.write(new File(project, "img/logo.svg").toPath(), "<svg/>".getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(content.getRoot());
        device = new Device();
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        prefs.edit().putString("mainUrl", server.url()).putString("webSocketUrl", server.webSocketUrl()).apply();
        // The update service keeps its own preferences file, apart from the default one the player
        // reads.
        servicePrefs = device.app.getSharedPreferences(UpdateService.prefFile, 0);
        cache = new File(Utils.getFilesDir(device.app), "cache");
    }

    @After
    public void tearDown() throws Exception {
        device.shutDown();
        server.stop();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 steps of 100 ms, 20 s in all; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            device.run(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String registered() throws InterruptedException {
        device.launch();
        // Waits for both the code and the first playlist request, then runs 500 ms more; the code
        // returned is the one the service stored.
        await(() -> !prefs.getString("socId", "").isEmpty() && server.requests.contains("/playlist.php"));
        device.run(Duration.ofMillis(500));
        return servicePrefs.getString("socId", "");
    }

    private String page() {
        return shadowOf(device.activity(MdtMediaPlayerActivity.class).mWebView).getLastLoadedUrl();
    }

    private void checkPlaylist() throws InterruptedException {
        // Counting first means lastIndexOf >= before only matches a playlist request made after
        // this broadcast: with 5 earlier requests, the new one must sit at index 5 or later.
        int before = server.requests.size();
        device.app.sendBroadcast(new Intent("de.renvorio.checkPlaylist"));
        await(() -> server.requests.lastIndexOf("/playlist.php") >= before);
        device.run(Duration.ofMillis(500));
    }

    @Test
    public void registrationStoresKeyAndShowsTheCode() throws Exception {
        String code = registered();
        // The secret the server issued is the one kept in the service preferences.
        assertEquals(server.devices.get(code).secret, servicePrefs.getString("socSecret", ""));
        assertEquals(code, prefs.getString("socId", ""));
        // A new device is not assigned and shows the support page.
        assertFalse(prefs.getBoolean("assigned", true));
        assertTrue(page().endsWith("support/index.html"));
    }

    @Test
    public void playlistLandsInCacheAndUnchangedManifestFetchesNothing() throws Exception {
        String code = registered();
        // Giving the server record a user and project makes the next playlist check download the
        // project.
        server.devices.get(code).user = "demo";
        server.devices.get(code).project = "welcome";
        server.devices.get(code).displayName = "Lobby";
        checkPlaylist();
        await(() -> prefs.getLong("lastUpdate", 0) > 0);
        File index = new File(cache, "index.html");
        assertEquals("<html>welcome</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(cache, "img/logo.svg").exists());
        assertTrue(prefs.getBoolean("lastUpdateSuccess", false));
        // The playlist path is built from user and project as /user/demo/welcome_Mfd.
        assertEquals("/user/demo/welcome_Mfd", prefs.getString("playlist", ""));
        assertEquals("{\"DisplayName\":\"Lobby\"}", prefs.getString("displaydata", ""));
        assertEquals("file://" + index.getAbsolutePath(), page());

        // A second check with an unchanged manifest makes exactly one request, the playlist
        // itself.
        int before = server.requests.size();
        checkPlaylist();
        assertEquals("/playlist.php", server.requests.get(server.requests.size() - 1));
        assertEquals(before + 1, server.requests.size());

        // A file dropped from the project is removed from the cache while the index stays.
        new File(content.getRoot(), "demo/welcome/img/logo.svg").delete();
        checkPlaylist();
        await(() -> !new File(cache, "img").exists());
        assertTrue(index.exists());

        // Unassigning empties the cache, clears assigned and returns the player to the support
        // page.
        server.devices.get(code).project = null;
        checkPlaylist();
        await(() -> !index.exists());
        assertFalse(prefs.getBoolean("assigned", true));
        assertTrue(page().endsWith("support/index.html"));
    }

    @Test
    public void pushFetchesManifestAndFiles() throws Exception {
        String code = registered();
        // A push only reaches the device once it has subscribed over the web socket.
        await(() -> server.subscribers.containsKey(code));
        server.assign(code, "demo", "welcome", "Lobby");
        await(() -> page().endsWith("cache/index.html"));
        assertTrue(server.requests.contains("/user/demo/welcome_Mfd/manifest.php"));
        assertTrue(server.requests.contains("/user/demo/welcome_Mfd/index.html"));
        assertTrue(new File(cache, "img/logo.svg").exists());
    }

    @Test
    public void rekeyRegistersAgainAndWipesTheCache() throws Exception {
        String code = registered();
        new File(cache, "old.html").getParentFile().mkdirs();
        new File(cache, "old.html").createNewFile();
        // Forgetting the device on the server makes the next check register anew under a different
        // code and wipe the cache.
        server.devices.remove(code);
        checkPlaylist();
        await(() -> !servicePrefs.getString("socId", code).equals(code) && servicePrefs.contains("socId"));
        assertTrue(server.devices.containsKey(servicePrefs.getString("socId", "")));
        assertFalse(new File(cache, "old.html").exists());
    }

    @Test
    public void downloaderCountsBadFilesAndKeepsToTheCache() throws Exception {
        registered();
        ArrayList<PlaylistEntry> manifest = new ArrayList<>();
        // Two bad entries: a checksum the served file does not have, and a path that climbs out of
        // the cache; both count, giving 2 errors.
        for (String[] entry : new String[][] {{"./index.html", "0123456789abcdef0123456789abcdef"}, {"../escape.html", "x"}}) {
            PlaylistEntry playlistEntry = new PlaylistEntry();
            playlistEntry.set("file", entry[0]);
            playlistEntry.set("md5", entry[1]);
            playlistEntry.set("manifest_md5", "m1");
            manifest.add(playlistEntry);
        }
        // Runs the downloader on the test thread instead of its own.
        new Downloader(server.url() + "/user/demo/welcome_Mfd/", device.service(UpdateService.class), manifest).run();
        device.handOn();
        // The index is still written inside the cache, while escape.html never appears beside it.
        assertTrue(new File(cache, "index.html").exists());
        assertFalse(new File(cache.getParentFile(), "escape.html").exists());
        assertFalse(prefs.getBoolean("lastUpdateSuccess", true));
        assertEquals(2, prefs.getInt("lastUpdateErrorCount", 0));
        // With errors, manifestmd5 is not recorded.
        assertFalse(servicePrefs.contains("manifestmd5"));
    }

    @Test
    public void failedSocketConnectIsRetriedWithBackOff() throws Exception {
        // The socket address refuses, so each connect fails and the retry interval grows until it
        // reaches 12000 ms.
        prefs.edit().putString("webSocketUrl", "ws://127.0.0.1:1/ws").apply();
        registered();
        UpdateService service = device.service(UpdateService.class);
        await(() -> service.webSocketInterval >= 12000);
    }

    @Test
    public void sendLogsPostsLogAndReport() throws Exception {
        registered();
        MdtMediaPlayerActivity player = device.activity(MdtMediaPlayerActivity.class);
        JSInterface js = (JSInterface) shadowOf(player.mWebView).getJavascriptInterface("Android");
        js.writeReport("report line");
        // sendLogs posts from a background thread; the server keys the upload by the device's
        // unique id.
        js.sendLogs();
        await(() -> server.logs.containsKey(Utils.getUniqueId(device.app)));
        assertTrue(server.logs.get(Utils.getUniqueId(device.app)).get("log").contains("PageStarted: "));
        assertTrue(server.logs.get(Utils.getUniqueId(device.app)).get("report").endsWith(": report line\n"));
        // The player logs the server's JSON reply once it arrives.
        await(() -> Utils.getLog(device.app).contains("sendLogs: {"));
    }
}
