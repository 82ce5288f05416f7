/*
 * Applies the stored "language" setting, or the defaultLanguage string when none is stored,
 * through Utils.setLanguage on every create, before any subclass builds its views.
 */
package de.renvorio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.screen_editor.player.R;

public class DefaultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("language", getResources().getString(R.string.defaultLanguage));
        Utils.setLanguage(this, lang, false);
    }
}
