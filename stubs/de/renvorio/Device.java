/*
 * Stand-in for the Android device (the host), not part of the app. Under Robolectric it does what
 * the device does for the player and no more: it launches MdtLauncherActivity as the launcher does,
 * hands on each activity and service that the app starts (and destroys those it stops or finishes),
 * reports to ActivityManager which app is in front, keeps the power plugged in, reports a Wi-Fi DHCP
 * lease in the loopback network, runs the loopers, and prints the player's log and the page its web
 * view shows.
 * Start: mvn test -Dtest=Device -Dseconds=N (see README); not part of the default test run.
 */
package de.renvorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ComponentName front;
    private final Set<String> stopped = new HashSet<>();
    private int startId;

    public Device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        plugPower(true);
        // the Wi-Fi connection's DHCP lease, in this machine's loopback network (addresses as Android
        // stores them: the first byte lowest)
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcp.gateway = dhcp.dns1 = dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        dhcp.dns2 = 0x0200007f; // 127.0.0.2
        dhcp.netmask = 0x000000ff; // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** What Android reports about the battery: plugged in and charging, or on battery. */
    public void plugPower(boolean plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        battery.putExtra(BatteryManager.EXTRA_STATUS,
                plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);
    }

    /**
     * Puts an app's activity in front, as ActivityManager reports it (running task and process); the
     * app's own activity that was in front is paused and stopped.
     */
    public void bringToFront(ComponentName component) {
        ActivityController<? extends Activity> previous = front == null ? null : activities.get(front.getClassName());
        if (previous != null && !component.equals(front) && stopped.add(front.getClassName())) {
            previous.pause().stop();
        }
        front = component;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                component.getPackageName(), 1, new String[] {component.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.processState = 2; // PROCESS_STATE_TOP
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** The launcher icon: MdtLauncherActivity, then whatever it starts. */
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app, MdtLauncherActivity.class);
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        handOn();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> cls) {
        ActivityController<? extends Activity> controller = activities.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Starts what the app asked for since the last call, as Android would, until nothing is left. */
    @SuppressWarnings("unchecked")
    public void handOn() {
        boolean again = true;
        while (again) {
            again = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                again = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                again = true;
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                again = true;
                startActivity(intent);
            }
            for (String name : new ArrayList<>(activities.keySet())) {
                if (activities.get(name).get().isFinishing()) {
                    again = true;
                    activities.remove(name).close();
                    stopped.remove(name);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // An intent that no activity resolves to is put in front under its package and action
            // as names, where Android's startActivity throws ActivityNotFoundException.
            component = info == null
                    ? new ComponentName(String.valueOf(intent.getPackage()), String.valueOf(intent.getAction()))
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        bringToFront(component);
        if (!component.getPackageName().equals(app.getPackageName())) {
            return; // another app is in front now
        }
        ActivityController<? extends Activity> controller = activities.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildActivity((Class<? extends Activity>) load(component.getClassName()), intent);
            activities.put(component.getClassName(), controller);
            controller.setup();
            if (controller.get() instanceof MdtMediaPlayerActivity) {
                // the web view loads its pages from now on; the one loaded in onCreate loads now
                WebView webView = ((MdtMediaPlayerActivity) controller.get()).mWebView;
                shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
                shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
            }
        } else if (stopped.remove(component.getClassName())) {
            controller.newIntent(intent).restart().resume();
        } else {
            controller.newIntent(intent);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the loopers for this long, in real time, so that the app's own threads go on too. */
    public void run(Duration duration) throws InterruptedException {
        for (long step = 0; step < duration.toMillis(); step += 100) {
            handOn();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        handOn();
    }

    /** Stops what runs, as Android does when the app's process ends. */
    public void shutDown() {
        // Each service goes through onDestroy here, whereas Android does not call onDestroy when
        // it ends the process.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @Test
    public void start() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("seconds", "30"));
        ContentServer server = ContentServer.start(new File("stubs/content"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mainUrl", server.url())
                .putString("webSocketUrl", server.webSocketUrl()).apply();
        launch();
        String page = null;
        int logged = 0;
        boolean assigned = false;
        for (int step = 0; step < seconds * 10; step++) {
            run(Duration.ofMillis(100));
            String log = Utils.getLog(app);
            if (log.length() > logged) {
                System.out.print(log.substring(logged));
                logged = log.length();
            }
            MdtMediaPlayerActivity player = activity(MdtMediaPlayerActivity.class);
            String url = player == null ? null : shadowOf(player.mWebView).getLastLoadedUrl();
            if (url != null && !url.equals(page)) {
                System.out.println("[device] page shown: " + url);
                page = url;
            }
            String code = PreferenceManager.getDefaultSharedPreferences(app).getString("socId", "");
            if (!assigned && server.subscribers.containsKey(code)) {
                System.out.println("[device] the player shows the code " + code + "; assigning demo/welcome to it");
                server.assign(code, "demo", "welcome", "Lobby");
                assigned = true;
            }
        }
        System.out.println("[device] in front: " + front.flattenToShortString());
        shutDown();
        server.stop();
    }
}
