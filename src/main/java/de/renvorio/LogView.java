/*
 * Shows the stored log in a text view and lets the user clear it or hand it to another app.
 * Clearing re-reads the log, so the view matches what is stored. The window flags let the screen
 * show over the lock screen and switch the display on.
 */
package de.renvorio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.screen_editor.player.R;

public class LogView extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        ((TextView)findViewById(R.id.logviewtext)).setText(Utils.getLog(this));
    }

    public void clearLog(View view)
    {
        Utils.clearLog(this);
        ((TextView)findViewById(R.id.logviewtext)).setText(Utils.getLog(this));
    }
    /**
     * Shares the text currently on screen, not a fresh read. The ACTION_SEND intent is sent with
     * no chooser, so the system resolves the plain-text target.
     */
    public void sendEmail(View view)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, "Mdt Log");
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, ((TextView)findViewById(R.id.logviewtext)).getText().toString());
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
