/*
 * Robolectric tests that drive the player app through a simulated device and check when its watch
 * service puts the player activity back in front. Each test stores preferences through set, starts
 * the app with device.launch or a broadcast, and changes the front app with bringToFront. It then
 * advances time with run, await or handOn and checks device.front, the running services,
 * preferences or MdtHomeScreen's enabled state. setUp builds a fresh Device for every test and
 * tearDown destroys the services it still holds. The wakeTimeFollowsTimerAndPower test calls
 * Utils.isWakeTime directly, with and without power plugged in.
 */
package de.renvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import de.screen_editor.player.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Its package differs from the app's, so Device.startActivity and bringToFront only report it
     * as the front app and never build an activity for it.
     */
    private static final ComponentName OTHER_APP = new ComponentName("com.example.other", "com.example.other.Main");
    private Device device;
    private SharedPreferences prefs;
    private ComponentName player;

    @Before
    public void setUp() {
        device = new Device();
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // Both URLs are stored before any launch so that the player reads them at start-up; no
        // ContentServer is started in these tests.
        prefs.edit().putString("mainUrl", "http://127.0.0.1:1").putString("webSocketUrl", "ws://127.0.0.1:1/ws").apply();
        player = new ComponentName(device.app, MdtMediaPlayerActivity.class);
    }

    @After
    public void tearDown() {
        // Destroys every service controller the device still holds, including one a test
        // registered by hand.
        device.shutDown();
    }

    /**
     * Polls at most 50 times, each a Device.run of 100 ms that advances the looper and also sleeps
     * in real time, so the condition gets about five seconds before the final assertTrue fails the
     * test.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            device.run(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Time of day, minutes from now, kept within today. */
    private static String time(int minutes) {
        Calendar now = Calendar.getInstance();
        // Clamps the minute of the day to 0..1439 so the time never wraps into another day: at
        // 23:30, time(60) gives 23:59 rather than 00:30, and at 00:20, time(-60) gives 00:00.
        int minute = Math.max(0, Math.min(23 * 60 + 59, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes));
        return String.format(Locale.ENGLISH, "%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * Booleans go through putBoolean, and any other value is cast to String, so passing another
     * type throws ClassCastException; apply updates the in-memory preferences at once, so the next
     * read sees the value.
     */
    private void set(String key, Object value) {
        SharedPreferences.Editor edit = prefs.edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putString(key, (String) value);
        }
        edit.apply();
    }

    private int homeScreenState() {
        return device.app.getPackageManager().getComponentEnabledSetting(new ComponentName(device.app, MdtHomeScreen.class));
    }

    @Test
    public void anotherAppIsReplacedAfterTheTimeout() throws Exception {
        set("timetoreload", "1");
        device.launch();
        device.bringToFront(OTHER_APP);
        // After 1.5 s the other app must still be in front, so the replacement is not immediate;
        // await then allows about five more seconds for the player to return.
        device.run(Duration.ofMillis(1500));
        assertEquals(OTHER_APP, device.front);
        await(() -> player.equals(device.front));
        assertTrue(device.activity(MdtMediaPlayerActivity.class) != null);
    }

    @Test
    public void blockedHomeBringsThePlayerBackAtOnceUnlessReleased() throws Exception {
        set("blockhome", true);
        set("restartaftertimeout", false);
        device.launch();
        device.bringToFront(OTHER_APP);
        await(() -> player.equals(device.front));

        // After the release broadcast with release=true, bringing the other app forward again must
        // hold for three seconds, although before it the player returned within await's limit.
        device.app.sendBroadcast(new Intent("de.renvorio.voluntary_release").putExtra("release", true));
        device.bringToFront(OTHER_APP);
        device.run(Duration.ofSeconds(3));
        assertEquals(OTHER_APP, device.front);
    }

    @Test
    public void watchRestartedWithoutIntentTakesTheSettings() throws Exception {
        set("timetoreload", "1");
        set("sleepTimerStart", "07:15");
        device.launch();
        device.shutDown();
        // the system restarts the sticky service it killed, without an intent
        ServiceController<SurveilanceService> watch = Robolectric.buildService(SurveilanceService.class).create();
        // Registering the controller under the service's class name makes handOn reuse it for
        // later starts instead of building a second instance, and makes tearDown destroy it.
        device.services.put(SurveilanceService.class.getName(), watch);
        // A null intent with START_FLAG_RETRY is what the system passes to a sticky service it
        // restarts, so the settings can only come from the stored preferences.
        watch.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        device.handOn();
        // The field holds the stored start time even though no intent carried it.
        assertEquals("07:15", watch.get().sleepTimerStart);
        device.bringToFront(OTHER_APP);
        await(() -> player.equals(device.front));
    }

    @Test
    public void blockedSettingsAppIsReplaced() throws Exception {
        set("preventSettings", true);
        set("restartaftertimeout", false);
        device.launch();
        // The component is built by hand; it is not installed in the package manager, and
        // bringToFront only reports it as the running task and process.
        device.bringToFront(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        await(() -> player.equals(device.front));
    }

    @Test
    public void screenOffSetsTheWakeAlarm() throws Exception {
        set("sleepTimer", true);
        set("energysave", true);
        String start = time(-60); // passed today: the alarm is for tomorrow
        set("sleepTimerStart", start);
        device.launch();
        device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.handOn();
        AlarmManager alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        // The alarm the screen-off broadcast scheduled is taken from Robolectric's shadow without
        // firing it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar wake = Calendar.getInstance();
        wake.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time must fall exactly on the stored start time with zero seconds: with a
        // start of 09:30, the expected text is 09:30:00.
        assertEquals(start + ":00", new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(wake.getTime()));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Because the start has already passed today, the trigger must lie ahead by at most one
        // day: at 10:30 with a start of 09:30, it lies 23 hours ahead.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals("de.renvorio.ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void outsideTheWakeWindowThePlayerSleeps() throws Exception {
        set("sleepTimer", true);
        set("sleepTimerStart", time(120));
        set("sleepTimerStop", time(180));
        device.launch();
        // Moves the main looper's clock forward 61 seconds in one step, so delayed messages due in
        // that span run before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> prefs.getBoolean("current_energysave", false));
        device.handOn();
        // A zero result means FLAG_KEEP_SCREEN_ON is cleared on the player's window, since the
        // current time lies before the two-to-three-hour window.
        assertEquals(0, device.activity(MdtMediaPlayerActivity.class).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void bootStartsPlayerAndWatchOnlyWithAutostart() {
        set("current_autostart", false);
        // With autostart off, the boot broadcast must leave both the front app and the service map
        // empty.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.handOn();
        assertNull(device.front);
        assertNull(device.service(SurveilanceService.class));

        set("current_autostart", true);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.handOn();
        assertEquals(player, device.front);
        assertNotNull(device.service(SurveilanceService.class));
    }

    @Test
    public void powerAndShowMainStartThePlayerAndAlarmWaitsForTheWakeTime() {
        set("startOnPower", true);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        device.handOn();
        assertEquals(player, device.front);

        device.bringToFront(OTHER_APP);
        device.app.sendBroadcast(new Intent("de.renvorio.SHOW_MAIN"));
        device.handOn();
        assertEquals(player, device.front);

        device.bringToFront(OTHER_APP);
        set("sleepTimer", true);
        set("sleepTimerStart", time(120));
        set("sleepTimerStop", time(180));
        // The wake window starts two hours from now, so the alarm broadcast must leave the other
        // app in front.
        device.app.sendBroadcast(new Intent("de.renvorio.ALARM"));
        device.handOn();
        assertEquals(OTHER_APP, device.front);
    }

    @Test
    public void homeKeySettingEnablesTheHomeScreen() {
        ComponentName otherHome = new ComponentName("com.example.home", "com.example.home.Home");
        // Adding a second activity with a MAIN, HOME and DEFAULT filter lets PackageManager
        // resolve the implicit home intent to it, and Device.startActivity uses that resolution.
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(otherHome);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(otherHome, home);
        device.launch();
        device.app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.handOn();
        // Before the setting is changed, the home intent reaches the other home app, not the
        // player.
        assertEquals(otherHome, device.front);

        // Back from the player opens Preferences; its fragment is looked up in
        // android.R.id.content.
        device.activity(MdtMediaPlayerActivity.class).onBackPressed();
        device.handOn();
        Preferences.PrefsFragment fragment = (Preferences.PrefsFragment) device.activity(Preferences.class)
                .getFragmentManager().findFragmentById(android.R.id.content);
        Preference blockHome = fragment.findPreference("blockhome");
        // Calls the preference's change listener directly with true, as a user's toggle would,
        // without changing the preference's own stored value.
        blockHome.getOnPreferenceChangeListener().onPreferenceChange(blockHome, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeScreenState());
        device.bringToFront(OTHER_APP);
        // An explicit start of the now enabled MdtHomeScreen ends with the player in front.
        device.app.startActivity(new Intent(device.app, MdtHomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.handOn();
        assertEquals(player, device.front);

        prefs.edit().putBoolean("current_blockhome", true).apply();
        // The object the player's web view registered under the name Android is the one the page's
        // script calls.
        JSInterface js = (JSInterface) shadowOf(device.activity(MdtMediaPlayerActivity.class).mWebView).getJavascriptInterface("Android");
        // With current_blockhome true, useHomeButton must hand the home intent on to the other
        // home app.
        js.useHomeButton();
        device.handOn();
        assertEquals(otherHome, device.front);

        js.setBlockHomeKey(false);
        // Turning the block off through the script interface disables MdtHomeScreen again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeScreenState());
    }

    @Test
    public void wakeTimeFollowsTimerAndPower() throws Exception {
        // times of day only, with a five-minute lead: just before midnight no window holds the time
        while (LocalTime.now().isAfter(LocalTime.of(23, 54))) {
            // Sleeps until the clock passes 23:54, that is into the next day, so the windows built
            // with time() below do not collapse at the end of the day.
            Thread.sleep(1000);
        }
        Context context = device.app;
        // With the first two arguments false and true, a window from an hour ago to an hour ahead
        // contains now and gives true, and a window two to three hours ahead gives false.
        assertTrue(Utils.isWakeTime(false, true, time(-60), time(60), context));
        assertFalse(Utils.isWakeTime(false, true, time(120), time(180), context));
        // A start time that cannot be read as a time still gives true.
        assertTrue(Utils.isWakeTime(false, true, "acht", time(180), context));
        // With the first argument true and empty times, the result follows the battery broadcast:
        // true while Device reports AC charging, false after plugPower(false).
        assertTrue(Utils.isWakeTime(true, false, "", "", context));
        device.plugPower(false);
        assertFalse(Utils.isWakeTime(true, false, "", "", context));
        // With both flags false, the result is true even on battery.
        assertTrue(Utils.isWakeTime(false, false, "", "", context));
    }

    @Test
    public void settingsExitStopsTheWatchAndReleasesTheHomeKey() throws Exception {
        set("blockhome", true);
        device.launch();
        // Launching with blockhome set enables MdtHomeScreen straight away.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeScreenState());
        device.activity(MdtMediaPlayerActivity.class).onBackPressed();
        device.handOn();
        ComponentName settings = new ComponentName(device.app, Preferences.class);
        // Waits two real seconds so that anything the service does after leaving the player has
        // run before the front app is checked.
        device.run(Duration.ofSeconds(2));
        assertEquals(settings, device.front);

        // The exit menu item must stop the watch service, record a voluntary release, clear
        // current_blockhome and disable MdtHomeScreen, all before the next handOn returns.
        shadowOf(device.activity(Preferences.class)).clickMenuItem(R.id.menu_exit);
        device.handOn();
        assertNull(device.service(SurveilanceService.class));
        assertTrue(prefs.getBoolean("voluntary_release", false));
        assertFalse(prefs.getBoolean("current_blockhome", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeScreenState());
    }
}
