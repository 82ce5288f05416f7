/*
 * A settings screen. The activity applies window flags and the saved language, then hosts a
 * PreferenceFragment inflated from the settings XML. The fragment's change listeners act on edits:
 * clearing the cache, switching language, toggling home-button handling, hashing the app password
 * and validating the reload timeout. On every resume it rewrites the summaries from the stored
 * values and from a separate "MDT" preference file. The activity's options menu shows a status
 * Toast, opens the log view, or stops the background service and leaves for the home screen.
 */
package de.renvorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import de.screen_editor.player.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Preferences extends Activity {
  public static class PrefsFragment extends PreferenceFragment {
    /**
     * This maps a stored orientation value to its label using the parallel value/entry arrays; the
     * last match wins. An unknown value falls back to the generic rotation hint.
     */
    protected void setSummaryForOrientation(Preference screenRotationPref, String val) {
      String txt = "";
      String[] entries = getResources().getStringArray(R.array.settings_orientation);
      String[] values = getResources().getStringArray(R.array.settings_orientation_values);
      for (int i = 0; i < values.length; i++) {
        if (values[i].equals(val)) {
          txt = entries[i];
        }
      }
      if (!"".equals(txt)) {
        screenRotationPref.setSummary(txt);
      } else {
        screenRotationPref.setSummary(R.string.settings_allowed_screen_rotation_sub);
      }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.settings);

      Preference clearCachePref = findPreference("clearCacheAction");
      // This listener clears the cache, then broadcasts `de.renvorio.checkPlaylist`. A count of -1
      // reports failure, while 0 or more is shown as the number cleared. Returning true lets the
      // preference store the change.
      clearCachePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          try {
            int cnt = Utils.clearCache(getActivity());
            Intent intent = new Intent();
            intent.setAction("de.renvorio.checkPlaylist");
            getActivity().sendBroadcast(intent);
            if (cnt > -1) {
              Toast.makeText(
                      getActivity(),
                      String.format(getString(R.string.cache_cleared), cnt),
                      Toast.LENGTH_SHORT)
                      .show();
            } else {
              Toast.makeText(
                      getActivity(),
                      R.string.cache_cleared_failed,
                      Toast.LENGTH_SHORT)
                      .show();
            }
          } catch (Exception ex) {
            Toast.makeText(
                    getActivity(),
                    R.string.cache_cleared_failed,
                    Toast.LENGTH_SHORT)
                    .show();
          }

          return true;
        }
      });

      Preference langPref = findPreference("language");
      langPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
           // neu setzen der Sprache
          Utils.setLanguage(getActivity(), newValue.toString(), true);
          return true;
        }
      });

      Preference screenRotationPref = findPreference("screen_rotation");
      screenRotationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          String val = (String) newValue;
          setSummaryForOrientation(preference, val);
          return true;
        }
      });

      Preference blockHomePref = findPreference("blockhome");
      blockHomePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override()
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // The cast assumes a boolean preference. The register/unregister calls sit in the try so
          // a failure is only logged and the toggle still saves.
          Boolean blockHome = (Boolean) newValue;
          try {
            if (!blockHome) {
              Utils.unregisterForHomeButton(getActivity());
            } else {
              Utils.registerForHomeButton(getActivity());
            }
          } catch (Exception ex) {
            Utils.appendLog(getActivity(), "Could not register/unregister homebutton: " + ex.getLocalizedMessage());
          }

          return true;
        }
      });

      SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

      // The dummy field is blanked on every creation, so the password dialog never shows earlier
      // input.
      Editor e = prefs.edit();
      e.putString("apppasswd_dummy", "");
      e.apply();

      Preference pwdPref = findPreference("apppasswd_dummy");
      pwdPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          Editor editor = prefs.edit();
          // Only the SHA1 hash is stored, under `apppasswd`. Returning false rejects the change to
          // the dummy key, so the plain text is never saved.
          String pwd = Utils.SHA1(newValue.toString());
          editor.putString("apppasswd", pwd);
          editor.apply();

          return false;
        }
      });

      Preference startSleepTimer = findPreference("sleepTimerStart");
      startSleepTimer.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
          // The summary language follows the `language` preference. Exactly `"en"` gives English
          // and any other value gives German.
          String curlang = pref.getString("language", getResources().getString(R.string.defaultLanguage));
          if (curlang.equals("en")) {
            preference.setSummary("The app will be launched at " + newValue + ".");
          } else {
            preference.setSummary("Um " + newValue + " Uhr wird die App gestartet.");
          }
          return true;
        }
      });

      Preference stopSleepTimer = findPreference("sleepTimerStop");
      stopSleepTimer.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
          String curlang = pref.getString("language", getResources().getString(R.string.defaultLanguage));
          if (curlang.equals("en")) {
            preference.setSummary("The device will be put into standby at " + newValue + ".");
          } else {
            preference.setSummary("Um " + newValue + " Uhr wird das Gerät in den Standby-Modus versetzt.");
          }
          return true;
        }
      });


      Preference numberPref = findPreference("timetoreload");
      numberPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // A value that does not parse, such as `"abc"` or `""`, throws. The dialog then shows
          // and false rejects the edit. For a parsed number the summary shows at least 10: `"5"`
          // displays `10s`, while the string `"5"` itself is what gets stored.
          try {
            //if it is a valid number-int, then its fine
            Integer val = Integer.parseInt((String) newValue);
            //if its a number but < 10 => set to 10
            val = Math.max(val, 10);
            numberPref.setSummary(getString(R.string.settings_timeoutafter) + " " + val + "s");
            return true;
          } catch (Exception e) {
            //no number
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_wrongtimeout_title);
            builder.setMessage(R.string.settings_wrongtimeout);
            builder.setPositiveButton("OK", null);
            builder.show();
            return false;
          }
        }
      });
    }


    /**
     * Summaries are rebuilt on every resume from the stored values, because the XML summaries do
     * not track changes made while away from the screen.
     */
    @Override
    public void onResume() {
      super.onResume();

      // Set current values as summaries
      SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
      Preference numberPref = findPreference("timetoreload");
      String val = prefs.getString("timetoreload", getResources().getString(R.string.timetoreload));
      // An empty stored timeout keeps the summary from the XML.
      if (!"".equals(val))
        numberPref.setSummary(getString(R.string.settings_timeoutafter) + " " + val + "s");

      Preference screenRotationPref = findPreference("screen_rotation");
      String rotation = prefs.getString("screen_rotation", getResources().getString(R.string.screen_rotation));
      setSummaryForOrientation(screenRotationPref, rotation);

      Preference loc = findPreference("transmitlocation");
      // The location comes from the private `MDT` file, not the default preferences. Missing
      // values read as 0, shown as `N 0.00, E 0.00`. Coordinates are rounded to two decimals, so
      // 52.5201/13.405 shows `N 52.52, E 13.41`, using the locale's decimal separator.
      SharedPreferences locationPrefs = getActivity().getSharedPreferences("MDT", MODE_PRIVATE);
      float lat = locationPrefs.getFloat("Lat", 0);
      float lng = locationPrefs.getFloat("Lng", 0);
      loc.setSummary(String.format("N %1.2f, E %1.2f", lat, lng));

      Preference osid = findPreference("id_os");
      osid.setSummary(Utils.getUniqueId(getActivity()));

      Preference langPref = findPreference("language");
      String[] entries = getResources().getStringArray(R.array.settings_language);
      String[] values = getResources().getStringArray(R.array.settings_language_values);
      String lang = prefs.getString("language", getResources().getString(R.string.defaultLanguage));
      String txt = "";
      for (int i = 0; i < values.length; i++) {
        if (values[i].equals(lang)) {
          txt = entries[i];
        }
      }
      // A language value with no matching entry leaves the summary as it was.
      if (!"".equals(txt)) {
        langPref.setSummary(txt);
      }

      String startTimes = prefs.getString("sleepTimerStart", getResources().getString(R.string.sleepTimerStart));
      String stopTimes = prefs.getString("sleepTimerStop", getResources().getString(R.string.sleepTimerStop));
      Preference startSleepTimerPref = findPreference("sleepTimerStart");
      Preference stopSleepTimerPref = findPreference("sleepTimerStop");

      String curlang = prefs.getString("language", getResources().getString(R.string.defaultLanguage));
      if (curlang.equals("en")) {
        startSleepTimerPref.setSummary("The app will be launched at " + startTimes + ".");
        stopSleepTimerPref.setSummary("The device will be put into standby at " + stopTimes + ".");
      } else {
        startSleepTimerPref.setSummary("Um " + startTimes + " Uhr wird die App gestartet.");
        stopSleepTimerPref.setSummary("Um " + stopTimes + " Uhr wird das Gerät in den Standby-Modus versetzt.");
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // keep screen on, turn it on and show over the keyguard

    this.getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    String lang = prefs.getString("language", getResources().getString(R.string.defaultLanguage));
    // The saved language is applied before the fragment is added, so the fragment inflates after
    // it.
    Utils.setLanguage(this, lang, false);
    getFragmentManager().beginTransaction()
        .replace(android.R.id.content, new PrefsFragment()).commit();
  }

  @Override
  public void onBackPressed() {
    // Both calls run before `super.onBackPressed()` closes the screen.
    Utils.mapValues(this);
    Utils.startSurveilanceService(this);
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and re-inflated on every prepare, with the language reapplied first.
    // Inflating alone would add a second set of items each time.
    if (menu != null) menu.clear();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String lang = prefs.getString("language", getResources().getString(R.string.defaultLanguage));
    Utils.setLanguage(this, lang, false);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.preferences, menu);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_deviceconfig: {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String playlist = "Playliste: " + prefs.getString("playlist", "");
        String displaydata = prefs.getString("displaydata", "");
        String name = "";
        // If `displaydata` is missing or has no `DisplayName`, the exception is swallowed and the
        // name stays empty.
        try {
          JSONObject json = new JSONObject(displaydata);
          name = json.getString("DisplayName");
        } catch (Exception ex) {
        }
        name = "Name: " + name;
        int err = prefs.getInt("lastUpdateErrorCount", 0);
        Boolean succ = prefs.getBoolean("lastUpdateSuccess", false);
        long lastUpdate = prefs.getLong("lastUpdate", 0);
        // A `lastUpdate` of 0 means no update was recorded, shown as "Nie". Otherwise the epoch
        // millis are formatted in the device's default date-time style.
        String lastUpdateText = "Nie";
        if (lastUpdate != 0) {
          Date d = new Date(lastUpdate);
          lastUpdateText = DateFormat.getDateTimeInstance().format(d);
        }


        // The error count is appended only when the last update did not succeed.
        if (succ) {
          Toast.makeText(this, name + "\n" + playlist + "\n" + "Letztes Update: " + lastUpdateText, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, name + "\n" + playlist + "\n" + "Letztes Update: " + lastUpdateText + "\nFehler: " + err, Toast.LENGTH_LONG).show();
        }
      }
      break;
      case R.id.menu_log: {
        Intent myIntent = new Intent(this, LogView.class);
        startActivity(myIntent);
        // This screen finishes after starting the log view, so Back from the log does not return
        // here.
        finish();
      }
      break;
      case R.id.menu_exit: {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = new Intent(this, SurveilanceService.class);

        Editor prefsEditor = prefs.edit();
        // These flags are written before the service stops and home is launched. The `current_`
        // values are reset so `restartaftertimeout` and `blockhome` are off on exit.
        prefsEditor.putBoolean("voluntary_release", true);
        prefsEditor.putBoolean("current_restartaftertimeout", false);
        prefsEditor.putBoolean("current_blockhome", false);
        prefsEditor.apply();

        Utils.unregisterForHomeButton(this);

        stopService(intent);

        // release the device lock and return to the home screen
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // `CLEAR_TASK` together with `NEW_TASK` starts the home activity in a fresh task rather
        // than on top of this one.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startMain);

        finish();
      }
      break;
    }

    // Every case breaks out of the switch to this line, so the superclass result is always
    // returned, even for handled items.
    return super.onOptionsItemSelected(item);
  }
}
