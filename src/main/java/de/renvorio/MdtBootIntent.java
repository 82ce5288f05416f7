/*
 * Receives the alarm, power-connected, boot and show-main broadcasts, and decides whether to start
 * the player through MdtLauncherActivity. Utils.isWakeTime gates most paths, and preference flags,
 * with resource defaults, gate the power and boot paths. Screen-bright wake locks with
 * ACQUIRE_CAUSES_WAKEUP switch the display on while the start is issued.
 */
package de.renvorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.screen_editor.player.R;

public class MdtBootIntent extends BroadcastReceiver {

	/**
	 * Static, so the lock taken on the alarm stays reachable after onReceive returns; this class
	 * only acquires it.
	 */
	public static PowerManager.WakeLock alarmLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isWakeTime = Utils.isWakeTime(context);

		// The alarm path acts only during wake time and returns either way, so it never reaches
		// the boot and show-main handling below.
		if ("de.renvorio.ALARM".equals(intent.getAction())) {
			if (isWakeTime) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				alarmLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
								PowerManager.ACQUIRE_CAUSES_WAKEUP,
						getClass().getName());
				alarmLock.acquire();
				startApp(context);
				Utils.startSurveilanceService(context);
			}
			return;
		}

		// Needs both the startOnPower flag and wake time. Afterwards control falls through to the
		// shared section below, where this action matches neither boot nor show-main.
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
		{
			if (!prefs.getBoolean("startOnPower", context.getResources().getBoolean(R.bool.startOnPower))) {
				return;
			}
			if (!isWakeTime) {
				return;
			}
			// the code will be loaded and creates a wakeLock and thus starts the app
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = mgr.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP,
					getClass().getName());
			lock.acquire();
			startApp(context);
			lock.release();
		}
		// Acquire and release are both guarded by isWakeTime, so the lock is released exactly when
		// it was taken.
		PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = mgr.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP,
				getClass().getName());
		if (isWakeTime) {
			lock.acquire();
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// this code will be loaded on Boot
			boolean autostart = prefs.getBoolean("current_autostart", context.getResources().getBoolean(R.bool.autostart));

			if (autostart) {
				Utils.startSurveilanceService(context);
				startApp(context);
			}
		}
		else
		if ("de.renvorio.SHOW_MAIN".equals(intent.getAction()))
		{
			// this code will be loaded if the broadcast is called
			startApp(context);
		}

		if (isWakeTime) {
			lock.release();
		}
	}

	/**
	 * A receiver context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start one
	 * from it.
	 */
	public void startApp(Context context) {
		// Start the Mdt Media Player
		Intent i = new Intent(context, MdtLauncherActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
