/*
 * Starts the media player activity and finishes at once, so it acts only as a trampoline and stays
 * off the back stack; onResume repeats the same forward-and-finish.
 */
package de.renvorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MdtLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(this, MdtMediaPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, MdtMediaPlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
        finish();
    }
}
