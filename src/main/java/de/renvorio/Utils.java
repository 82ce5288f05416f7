/*
 * Static helpers for a kiosk-style player app: they read settings from the default shared
 * preferences (with resource defaults) and from the private "MDT" preferences, then turn them into
 * service extras, URL query parameters or mirrored "current_" keys. Logging and report helpers
 * append timestamped lines to private files that getLog, getReport and clearLog read or reset.
 * Cache helpers recursively delete files under the directory chosen by getFilesDir. Other helpers
 * decide from charging state and a daily time window whether the device should be awake, gather
 * device identifiers, hash text, switch locale and enable or disable the home-screen component.
 * mapValues writes the "current_transmitlocation" key that getParameters later reads.
 */
package de.renvorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import de.screen_editor.player.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
	/**
	 * Timestamp prefix for every line written by appendLog and appendReport, in day.month.year
	 * order.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
	/**
	 * Parses and formats hours and minutes only, so isWakeTime compares times of day with the
	 * calendar date discarded.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	/**
	 * Recursively deletes children depth first and returns true only if every deletion succeeded;
	 * with deleteroot false, f itself is kept, so a plain file passed with false returns true
	 * untouched.
	 */
	public static Boolean delete(File f, Boolean deleteroot) {
		Boolean result = true;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File child : files) {
				// After the first failure, result stays false and the remaining children are
				// skipped, not deleted.
				result = result ? delete(child, true) : false;
			}
		}
		// The root is removed only when all of its children were removed, because a non-empty
		// directory cannot be deleted.
		return deleteroot ? (result ? f.delete() : false) : result;
	}

	/**
	 * Reads each setting from the default preferences, falling back to the matching resource
	 * default, and passes it to SurveilanceService as an intent extra of the same name; the extras
	 * hold the values read at this call.
	 */
	public static void startSurveilanceService(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		Intent surveilence = new Intent(context, SurveilanceService.class);
		surveilence.putExtra("restartaftertimeout", sp.getBoolean("restartaftertimeout", context.getResources().getBoolean(R.bool.restartaftertimeout)));
		surveilence.putExtra("preventSettings", sp.getBoolean("preventSettings", context.getResources().getBoolean(R.bool.preventSettings)));
		surveilence.putExtra("energysave", sp.getBoolean("energysave", context.getResources().getBoolean(R.bool.energysave)));

		surveilence.putExtra("sleepTimer", sp.getBoolean("sleepTimer", context.getResources().getBoolean(R.bool.sleepTimer)));
		surveilence.putExtra("sleepTimerStart", sp.getString("sleepTimerStart", context.getResources().getString(R.string.sleepTimerStart)));
		surveilence.putExtra("sleepTimerStop", sp.getString("sleepTimerStop", context.getResources().getString(R.string.sleepTimerStop)));
		// Unlike the other settings, webviewLocal has a hard-coded default of true rather than a
		// resource value.
		surveilence.putExtra("webviewLocal", sp.getBoolean("webviewLocal", true));

		surveilence.putExtra("sleepOnNoPower", sp.getBoolean("sleepOnNoPower", context.getResources().getBoolean(R.bool.sleepOnNoPower)));

		context.startService(surveilence);

	}

	/**
	 * Uses the same preference keys and resource defaults as startSurveilanceService, so both see
	 * identical settings.
	 */
	public static boolean isWakeTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return Utils.isWakeTime(sp.getBoolean("sleepOnNoPower", context.getResources().getBoolean(R.bool.sleepOnNoPower)), sp.getBoolean("sleepTimer", context.getResources().getBoolean(R.bool.sleepTimer)), sp.getString("sleepTimerStart", context.getResources().getString(R.string.sleepTimerStart)), sp.getString("sleepTimerStop", context.getResources().getString(R.string.sleepTimerStop)), context);
	}

	/**
	 * Returns false (sleep) when running on battery with sleepOnNoPower set, or when outside the
	 * timer window; returns true otherwise, including when the times cannot be parsed.
	 */
	public static boolean isWakeTime(Boolean sleepOnNoPower, Boolean useTimer, String start, String stop, Context context) {
		if (sleepOnNoPower) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky battery broadcast returns the last
			// battery intent without subscribing to updates.
			Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
			if (batteryStatus != null) {
				int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

				// Sleeps only when the status is known and neither charging nor full and no AC,
				// USB or wireless source is plugged in; an unknown status keeps the device awake.
				if (status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL && status != BatteryManager.BATTERY_STATUS_UNKNOWN && plugged != BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB && plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					return false;
				}
			}
		}

		if (!useTimer) {
			return true;
		}
		try {
			Date sleepTimerStart = timeFormat.parse(start);
			Date sleepTimerEnd = timeFormat.parse(stop);
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());
			// Shifting the current time forward five minutes makes the device count as awake
			// shortly before the start time.
			now.add(Calendar.MINUTE, 5);
			Date jetzt = timeFormat.parse(timeFormat.format(new Date()));

			Date endTimerCheck = timeFormat.parse(timeFormat.format(now.getTime()));
			// Awake when now plus five minutes is after start and now is before stop; with start
			// 07:00 and stop 19:00, at 06:56 the shifted 07:01 is after start and 06:56 is before
			// stop, giving true. Both times fall on the same day, so start must precede stop for
			// any moment to count as awake.
			return endTimerCheck.after(sleepTimerStart) ? jetzt.before(sleepTimerEnd) : false;
		} catch (ParseException e) {
			return true;
		}
	}

	/**
	 * Returns the MAC address reported in the current Wi-Fi connection info.
	 */
	public static String getWifiMac(Context context) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}

	/**
	 * Reads the serial through reflection on the hidden SystemProperties class, trying
	 * ril.serialnumber, then sys.serialnumber, then Build.SERIAL, moving to the next source while
	 * the value is still "unknown".
	 */
	public static String getManufacturerSerialNumber()
	{
		String serial = "unknown";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class );

			serial = (String)(get.invoke(c, "ril.serialnumber", "unknown" ));
		} catch (Exception e) { ;} // if we don't have it, we don't want it

		// The first property is also rejected when it equals this placeholder value, and the
		// second property is then tried.
		if( serial.equals("unknown") || serial.equals("00000000000")) {
			serial = "unknown";
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class );

				serial = (String)(get.invoke(c, "sys.serialnumber", "unknown" ));
			} catch (Exception e) { ;} // if we don't have it, we don't want it
		}
		if( serial.equals("unknown")) {
			serial = android.os.Build.SERIAL;
		}

		return serial;
	}

	/**
	 * Does nothing unless the "logging" preference is on; otherwise writes to logcat and appends
	 * "timestamp: text" to log.txt in app-private storage.
	 */
	public static void appendLog(Context ctx, String text)
	{
		if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("logging", ctx.getResources().getBoolean(R.bool.logging))) {
			return;
		}

		Log.d("mdt", text);

		FileOutputStream fOut;
		try {
			// MODE_APPEND keeps earlier entries; clearLog is what truncates the file.
			fOut = ctx.openFileOutput("log.txt", Context.MODE_APPEND);
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		Date date = new Date();
		osw.append(sdf.format(date));
		osw.append(": ");
		osw.append(text);
		osw.append("\n");

		osw.flush();
		osw.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same format as appendLog but always writes, to report.txt, regardless of the logging
	 * preference.
	 */
	public static void appendReport(Context ctx, String text)
	{
		FileOutputStream fOut;
		try {
			fOut = ctx.openFileOutput("report.txt", Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			Date date = new Date();
			osw.append(sdf.format(date));
			osw.append(": ");
			// Control characters, including line breaks, become spaces so each entry stays on one
			// line; "a\nb" is written as "a b".
			osw.append(text.replaceAll("\\p{C}", " "));
			osw.append("\n");

			osw.flush();
			osw.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the whole log with each line ending in '\n', or "" when the file is missing or
	 * unreadable.
	 */
	public static String getLog(Context ctx)
	{
		try {

			FileInputStream fIn = ctx.openFileInput("log.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fIn));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();

			return text.toString();

		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads report.txt the same way as getLog, returning "" on any failure.
	 */
	public static String getReport(Context ctx)
	{
		try {

			FileInputStream fIn = ctx.openFileInput("report.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fIn));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();

			return text.toString();

		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Marks a cache clear in the "MDT" preferences, drops the stored manifest hash and file list,
	 * then empties both cache folders and the two WebView databases; returns the number of entries
	 * deleted from the first folder.
	 */
	public static int clearCache(Context context) {
		int size = -1;

		try {
			SharedPreferences.Editor edit = context.getSharedPreferences("MDT", 0).edit();
			edit.putBoolean("clearCache", true);
			edit.remove("manifesthash");
			edit.remove("oldFileList");
			edit.apply();

			// Only this folder's count is returned; the webviewCache count is ignored.
			size = clearCacheFolder(new File(Utils.getFilesDir(context) + "/cache/"));

			clearCacheFolder(new File(Utils.getFilesDir(context) + "/webviewCache"));

			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");

		} catch (Exception e) {
			appendLog(context, context.getString(R.string.log_errorcacheclear)+e.getLocalizedMessage());
			// Returns -1 if the failure happened before the first folder was cleared, or that
			// folder's count if it came later.
			return size;
		}

		appendLog(context, String.format(context.getString(R.string.log_cachecleared), size));
		return size;
	}

	/**
	 * Empties dir but keeps dir itself; the count includes deleted subdirectories, so a.txt plus
	 * sub/b.txt gives 3 (b.txt, sub, a.txt).
	 */
	static int clearCacheFolder(final File dir) {
		int deletedFiles = 0;
		try {
			if (dir!= null && dir.isDirectory())
			{
				File[] children = dir.listFiles();
				for (File child : children) {
					// first delete subdirectories recursively
					if (child.isDirectory()) {
						// Children of a subdirectory are removed first so the later delete call on
						// the now empty subdirectory can succeed.
						deletedFiles += Utils.clearCacheFolder(child);
					}

					// then delete the files and subdirectories in this dir
					if (child.delete()) {
						deletedFiles++;
					}
				}
			}
		}
		catch(Exception e) {
			Log.e("mdt", String.format("Failed to clean the cache, error %s", e.getMessage()));
			// Any exception discards the running count and reports 0, even if some entries were
			// already deleted.
			return 0;
		}
		return deletedFiles;
	}

	/**
	 * Sets the JVM default locale and the base context's resource configuration, so strings loaded
	 * afterwards use the new language; recreate restarts the activity so visible text is reloaded.
	 */
	@SuppressWarnings("deprecation")
	public static void setLanguage(Activity ctx, String languageCode, boolean recreate) {
		Locale myLocale = new Locale(languageCode);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		ctx.getBaseContext().getResources().updateConfiguration(config, ctx.getBaseContext().getResources().getDisplayMetrics());
		if (recreate) {
			Utils.refreshActivity(ctx);
		}
	}

	/**
	 * Restarts the activity with its own launching intent; the zero transitions around finish and
	 * start suppress the exit and enter animations.
	 */
	public static void refreshActivity(Activity ctx)
	{
		Intent refresh = ctx.getIntent();
		ctx.overridePendingTransition(0, 0);
		refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.finish();
		ctx.overridePendingTransition(0, 0);
		ctx.startActivity(refresh);
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 uppercase hex characters, or "" if the encoding
	 * or algorithm is unavailable.
	 */
	public static String SHA1(String text) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("UTF-8"));
			byte[] sha1hash = md.digest();
			StringBuilder result = new StringBuilder();
			for (byte b : sha1hash) {
				// %02X on a byte prints its unsigned two-digit value, so every byte contributes
				// exactly two characters.
				result.append(String.format("%02X", b));
			}
			return result.toString();

		} catch (UnsupportedEncodingException e) {
			return "";
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Returns the per-device ANDROID_ID from secure settings.
	 */
	public static String getUniqueId(Context ctx){
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns only the query string to append to url, not the full URL; it starts with "&" when
	 * url already contains "?", otherwise with "?".
	 */
	@SuppressLint("DefaultLocale") public static String getParameters(Context ctx, String url) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		int version = sp.getInt("version", 1);
		String country_code = sp.getString("country_code", ctx.getResources().getString(R.string.countryCode));
		String Mandant = sp.getString("Mandant", ctx.getResources().getString(R.string.Mandant));
		String var = sp.getString("var", ctx.getResources().getString(R.string.variant));
		String vp = sp.getString("vp", "");

		Boolean ignore = sp.getBoolean("ignore_device_name", ctx.getResources().getBoolean(R.bool.ignore_device_name));
		SharedPreferences lSP = ctx.getSharedPreferences("MDT", 0);
		// Coordinates from the "MDT" preferences, formatted with ten decimals in English locale so
		// a dot is always the decimal separator; added only when current_transmitlocation, written
		// by mapValues, is true.
		String location = String.format(Locale.ENGLISH, "&N=%1.10f&E=%1.10f", lSP.getFloat("Lat", 0), lSP.getFloat("Lng", 0));
		String append;
		String delimiter = "?";
		if( url.contains("?") )
			delimiter = "&";

		try {
			String appVersion = "";
			// appVersion becomes "versionName:versionCode", or stays empty if the package lookup
			// fails.
			try { PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); appVersion = pInfo.versionName + ":" + pInfo.versionCode; } catch (Exception e) {
				Log.i("MDT", "error getting app version");
			}

			append = delimiter + String.format("uid=%s&name=%s&version=%d&country_code=%s&Mandant=%s&ignore=%s&app_version=%s&language=%s&var=%s&AppName=%s&manuSerial=%s&oldInstall=%s&vp=%s&mac=%s",
					URLEncoder.encode(Utils.getUniqueId(ctx), "UTF-8"),
					URLEncoder.encode(Utils.getDeviceName() , "UTF-8"),
					version,
					URLEncoder.encode(country_code, "UTF-8"),
					URLEncoder.encode(Mandant, "UTF-8"),
					URLEncoder.encode(ignore?"1":"0", "UTF-8"),
					URLEncoder.encode(appVersion, "UTF-8"),
					URLEncoder.encode(sp.getString("language", ctx.getResources().getString(R.string.defaultLanguage)), "UTF-8"),
					URLEncoder.encode(var, "UTF-8"),
					URLEncoder.encode(ctx.getString(R.string.app_name), "UTF-8"),
					URLEncoder.encode(getManufacturerSerialNumber(), "UTF-8"),
					URLEncoder.encode(lSP.getBoolean("oldInstall", ctx.getResources().getBoolean(R.bool.oldInstall))?"1":"0", "UTF-8"),
					URLEncoder.encode(vp, "UTF-8"),
					URLEncoder.encode(getWifiMac(ctx), "UTF-8")

			) ;
		} catch (UnsupportedEncodingException e) {
			// Fallback when UTF-8 is unsupported: only uid, name and version are sent, unencoded,
			// and the fallback string is logged.
			append = delimiter + String.format("uid=%s&name=%s&version=%d", Utils.getUniqueId(ctx), Utils.getDeviceName(), version) ;
			if (sp.getBoolean("current_transmitlocation", ctx.getResources().getBoolean(R.bool.transmitlocation))) {
				append += location;
			}
			Utils.appendLog(ctx, ctx.getString(R.string.error_urlencoding) + " : " + append);
			return append;
		}

		if (sp.getBoolean("current_transmitlocation", ctx.getResources().getBoolean(R.bool.transmitlocation))) {
			append += location;
		}
		return append;
	}

	/**
	 * Joins manufacturer and model with "_" after removing spaces and turning hyphens into
	 * underscores, e.g. "Foo Bar" and "X-1" give "FooBar_X_1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER.replace(" ", "").replace("-", "_");
		String model = Build.MODEL.replace(" ", "").replace("-", "_");
		return manufacturer + "_" + model;
	}

	/**
	 * Enables the MdtHomeScreen component by class name; DONT_KILL_APP keeps the running process
	 * alive through the change.
	 */
	public static void registerForHomeButton(Context ctx){
		ComponentName compName = new ComponentName(ctx.getPackageName(),"de.renvorio.MdtHomeScreen");
		ctx.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Disables the same component that registerForHomeButton enables.
	 */
	public static void unregisterForHomeButton(Context ctx){
		ComponentName compName = new ComponentName(ctx.getPackageName(), "de.renvorio.MdtHomeScreen");
		ctx.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Copies each user setting into a "current_" key, falling back to resource defaults, so other
	 * code can read a fixed snapshot of the active values.
	 */
	public static void mapValues(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = sp.edit();

		editor.putBoolean("current_restartaftertimeout", sp.getBoolean("restartaftertimeout", ctx.getResources().getBoolean(R.bool.restartaftertimeout)));
		editor.putBoolean("current_blockhome", sp.getBoolean("blockhome", ctx.getResources().getBoolean(R.bool.blockhome)));
		editor.putString("current_timetoreload", sp.getString("timetoreload", ctx.getResources().getString(R.string.timetoreload)));
		editor.putBoolean("current_transmitlocation", sp.getBoolean("transmitlocation", ctx.getResources().getBoolean(R.bool.transmitlocation)));
		editor.putBoolean("current_energysave", sp.getBoolean("energysave", ctx.getResources().getBoolean(R.bool.energysave)));
		editor.putBoolean("current_fix_screen_rotation", sp.getBoolean("fix_screen_rotation", ctx.getResources().getBoolean(R.bool.fix_screen_rotation)));
		editor.putBoolean("current_autostart", sp.getBoolean("autostart", ctx.getResources().getBoolean(R.bool.autostart)));
		editor.putString("current_screen_rotation", sp.getString("screen_rotation", ctx.getResources().getString(R.string.screen_rotation)));


		editor.apply();
	}

	/**
	 * MODE_PRIVATE truncates log.txt, which then holds only the log_new string, with no timestamp
	 * or trailing newline.
	 */
	public static void clearLog(Context ctx) {
		FileOutputStream fOut;
		try {
			fOut = ctx.openFileOutput("log.txt", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(ctx.getString(R.string.log_new));
			osw.flush();
			osw.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Prefers app-specific external storage, falls back to internal files, and returns null when
	 * neither directory is available.
	 */
	public static String getFilesDir(Context context) {
		// If we have external storage use that
		File path = context.getExternalFilesDir(null);
		if (path != null) {
			return path.getAbsolutePath();
		}

		// Otherwise use internal storage
		File filesDir = context.getFilesDir();
		if (filesDir != null) {
			return filesDir.getAbsolutePath();
		}

		return null;
	}
}
