/*
 * A WebViewClient that recovers from page-load failures with local fallbacks, and on each page
 * start records whether a local file is showing. On an error it strips the query and retries
 * `index.html` for directory-like URLs. For `.html` URLs it loads a cached copy from the cache
 * directory, and otherwise loads the app's own `index.html`. The `soclike` resource flag turns all
 * fallbacks off. The activity given at construction or through `setContext` supplies the
 * resources, directories and Toast context.
 */
package de.renvorio;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.screen_editor.player.R;

import java.io.File;

public class MdtWebViewClient extends WebViewClient {
  private MdtMediaPlayerActivity context;

  public MdtWebViewClient(MdtMediaPlayerActivity context) {
    this.context = context;
  }

  public void setContext(MdtMediaPlayerActivity context) {
    this.context = context;
  }

  @Override
  public void onReceivedError(WebView view, int errorCode,
                              String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);

    Log.i("MDT", failingUrl);

    if (context.getResources().getBoolean(R.bool.soclike)) {
      // no local fallback in this build variant

    } else {
      try {
        String f = failingUrl;
        if (failingUrl.contains("?"))
          f = failingUrl.substring(0, failingUrl.indexOf("?"));
        if (f.endsWith("/")) {
          // directory url: try its index.html
          view.loadUrl(f + "index.html");
        } else if (!f.endsWith(".html")) {
          // add slash and try one more
          view.loadUrl(f + "/index.html");
        } else {
          // The cache file name is the hash of the full failing URL, query included, as 8
          // lowercase hex digits. It is zero-padded, and a negative hash prints as its
          // two's-complement form, such as `ffffffff`.
          String hashedUrl = String.format("%08x", Uri.parse(failingUrl).hashCode());

          File cachedFile = new File(new File(context.getCacheDir(), "webviewCache"), hashedUrl);
          if (cachedFile.exists()) {
            view.loadUrl("file://" + cachedFile.getAbsolutePath());
          } else {
            // try to load index.html, unless that is what failed
            String indexFile = new File(Utils.getFilesDir(context), "index.html").getAbsolutePath();
            // Skipping the reload when `index.html` itself failed stops an endless error/reload
            // loop.
            if (!f.equals("file://" + indexFile))
              view.loadUrl("file://" + indexFile);
          }
        }
      } catch (Exception ex) {
        // Any exception in the fallback logic, including a null `failingUrl`, ends with a long
        // Toast naming the URL.
        Toast.makeText(context, context.getString(R.string.log_errorloadingurl) + " " + failingUrl, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    Editor edit = prefs.edit();
    // Only `file:` URLs set `webviewLocal` to true. Every remote page start resets it to false.
    edit.putBoolean("webviewLocal", url.startsWith("file:"));
    edit.apply();

    Utils.appendLog(context, "PageStarted: " + url);
  }
}
