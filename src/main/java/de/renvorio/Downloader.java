/*
 * Brings a local cache directory in line with a playlist, running as a Runnable inside an Android
 * Service. run fetches the playlist from the project's manifest.php when none was given, and skips
 * the whole update if the manifest checksum matches the one stored in shared preferences.
 * Otherwise it downloads each listed file through download, which first hashes any existing copy
 * so unchanged files are not fetched again. Files no longer listed are deleted afterwards, and the
 * results go out as broadcasts. A foreground notification is posted through makeForeground during
 * the work and removed in the finally block of run.
 */
package de.renvorio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import de.screen_editor.player.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Downloader implements Runnable {
    /**
     * Base URL of the project; manifest.php and file paths are appended to it directly, so it only
     * forms the intended URLs if it ends with a slash.
     */
    private String project;
    private Service context;
    /**
     * Playlist to sync; when null, run fills it from the server manifest before doing anything
     * else.
     */
    private ArrayList<PlaylistEntry> playlistEntries;
    /**
     * One MD5 instance shared by both hashing passes in download; digest() resets it after each
     * use, so state never carries over from a completed hash.
     */
    private MessageDigest digest;
    private HttpRequestFactory requestFactory;
    private JacksonFactory jsonFactory;

    /**
     * Broadcasts the outcome of an update: whether every file matched, how many entries failed,
     * and the finish time in epoch milliseconds.
     */
    private void sendUpdateDone(Boolean lastUpdateSuccess, int lastUpdateErrorCount, long lastUpdate) {
        Intent intent = new Intent();
        intent.setAction("de.renvorio.updateDone");
        intent.putExtra("lastUpdateSuccess", lastUpdateSuccess);
        intent.putExtra("lastUpdateErrorCount", lastUpdateErrorCount);
        intent.putExtra("lastUpdate", lastUpdate);
        context.sendBroadcast(intent);
    }

    /**
     * Posts the progress notification and keeps the service in the foreground; repeated calls use
     * the same id, so the notification is replaced rather than added again. Tapping it sends a
     * broadcast instead of opening an activity directly.
     */
    public void makeForeground() {
        Intent intent = new Intent();
        intent.setAction("de.renvorio.SHOW_MAIN");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle("Update")
                .setContentText(this.project)
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher);

        Notification notification;
        // Notification.Builder.build exists only from Jelly Bean on, so older releases use
        // getNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        context.startForeground(2, notification);
    }

    public Downloader(String project, Service context, ArrayList<PlaylistEntry> playlistEntries) {
        this.project = project;
        this.context = context;
        this.playlistEntries = playlistEntries;
        Log.i("MDT", "Download: " + project);

        try {
            // If MD5 is unavailable the field stays null; the hashing in download then throws and
            // is caught there, so every file reports failure.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.i("MDT", "Downloader MD5 ERROR", e);
        }

        HttpTransport httpTransport = new NetHttpTransport();
        requestFactory = httpTransport.createRequestFactory();
        jsonFactory = new JacksonFactory();
    }

    /**
     * Tells receivers that the cached files changed so they can reload them.
     */
    private void reloadContent() {
        Intent intent = new Intent();
        intent.setAction("de.renvorio.reloadContent");
        context.sendBroadcast(intent);
    }

    /**
     * Returns the lowercase hex MD5 of the file as it ends up on disk, or null if the download
     * fails. An existing copy whose hash already equals md5check is kept, and md5check is returned
     * without any network access. A missing file makes the FileInputStream throw, which falls
     * straight through to the download.
     */
    private String download(File filename, String url, String md5check) {
        try {
            FileInputStream fis = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            int n;
            do {
                n = fis.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            } while (n != -1);
            fis.close();
            byte[] byteData = digest.digest();
            StringBuilder sb = new StringBuilder(byteData.length * 2);
            String hexString = "0123456789abcdef";
            // Each byte becomes two hex digits, high nibble first: the byte 0xA3 gives 'a' then
            // '3'.
            for (byte b : byteData) {
                sb.append(hexString.charAt((b & 0xF0) >> 4));
                sb.append(hexString.charAt(b & 0x0F));
            }
            if (sb.toString().equals(md5check)) {
                return md5check;
            }
        } catch (Exception ee) {
        }
        Log.i("MDT", "downloading: " + url);
        try {
            // Clears any state left by a read that threw partway, so the new hash covers only the
            // downloaded bytes.
            digest.reset();
            HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
            OutputStream fos = new FileOutputStream(filename);
            try {
                // DigestOutputStream feeds every byte written to the file into the digest, so the
                // file is hashed while it is being saved.
                request.execute().download(new DigestOutputStream(fos, digest));
            } finally {
                fos.close();
            }
            byte[] byteData = digest.digest();
            StringBuilder sb = new StringBuilder(byteData.length * 2);
            String hexString = "0123456789abcdef";
            for (byte b : byteData) {
                sb.append(hexString.charAt((b & 0xF0) >> 4));
                sb.append(hexString.charAt(b & 0x0F));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.i("MDT", "Downloader IO ERROR", e);
        }
        return null;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as cache2 from passing as inside cache. Example: the
     * cache directory plus '../x' resolves to a path outside it, and the method returns false.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Walks the tree depth first and adds each directory before its contents; anything that
     * listFiles can't list, such as a plain file or an unreadable entry, counts as a file.
     */
    public static void listFiles(File filename, ArrayList<File> files, ArrayList<File> dirs) {
        File[] children = filename.listFiles();
        if (children == null) {
            files.add(filename);
            return;
        } else {
            dirs.add(filename);
            for (File child : children) {
                listFiles(child, files, dirs);
            }
        }
    }

    @Override
    public void run() {

        // Counts the entries that failed; the count is reported in the final broadcast.
        int numServerErrors = 0;

        try {
            makeForeground();

            if (this.playlistEntries == null) {
                GenericUrl url = new GenericUrl(this.project + "manifest.php");
                HttpRequest request = requestFactory.buildGetRequest(url);
                HttpResponse response = request.execute();
                JsonParser jp = jsonFactory.createJsonParser(response.getContent());
                this.playlistEntries = (ArrayList<PlaylistEntry>) jp.parseArray(ArrayList.class, PlaylistEntry.class);
                response.disconnect();
            }

            SharedPreferences prefs = context.getSharedPreferences(UpdateService.prefFile, Context.MODE_PRIVATE);

            String lastmd5 = prefs.getString("manifestmd5", "");
            String md5 = "";

            // the first entry carrying a manifest checksum wins
            for (PlaylistEntry playlistEntry : this.playlistEntries) {
                String entryMd5 = playlistEntry.getManifestMd5();
                if (entryMd5 != null) {
                    md5 = entryMd5;
                    break;
                }
            }
            // An unchanged manifest checksum means the cache is current, so nothing is downloaded;
            // the finally block still removes the notification.
            if (md5.equals(lastmd5)) {
                return;
            }
            String filesDir = Utils.getFilesDir(context);
            if (filesDir == null) {
                Log.i("MDT", "Downloader FilesDir ERROR");
                return;
            }
            String dirName = filesDir + "/cache/";
            File dirHandle = new File(dirName);
            dirHandle.mkdirs();

            // Absolute paths of every entry that was attempted, including failed ones, so the
            // cleanup below keeps them.
            Set<String> files = new HashSet<String>();
            Boolean updateDone = false;
            Boolean noErrors = true;
            makeForeground();
            for (PlaylistEntry playlistEntry : this.playlistEntries) {
                String file = playlistEntry.getFile();
                String filemd5 = playlistEntry.getMd5();

                if (file != null && filemd5 != null) {
                    // The dot in the pattern matches any character, so one leading character plus
                    // a slash is stripped: './img/a.png' becomes 'img/a.png'.
                    file = file.replaceFirst("^./", "");
                    String url = this.project + file;
                    String filename = dirName + file;
                    File fileHandle = new File(filename);
                    // Rejects entries whose path would land outside the cache directory; they
                    // count as errors and are not added to the kept set, so the cleanup below
                    // removes them.
                    if (!isInsideDir(dirHandle, fileHandle)) {
                        Log.i("MDT", "Downloader ERROR: " + filename);
                        noErrors = false;
                        numServerErrors++;
                        makeForeground();
                        continue;
                    }
                    // Creates the subdirectories named in the entry path before the file is
                    // written.
                    fileHandle.getParentFile().mkdirs();
                    String md5check = download(fileHandle, url, filemd5);
                    // A null result means the download failed, and a different hash means the
                    // server content didn't match the playlist.
                    if (md5check == null || !filemd5.equals(md5check)) {
                        Log.i("MDT", "Downloader ERROR: " + filename);
                        noErrors = false;
                        numServerErrors++;
                    }
                    files.add(fileHandle.getAbsolutePath());
                    updateDone = true;
                }
                makeForeground();
            }
            makeForeground();
            // Receivers reload only when at least one playlist entry named a file together with a
            // checksum.
            if (updateDone) {
                reloadContent();
            }

            // remove cached files that are no longer part of the playlist
            ArrayList<File> cachedFiles = new ArrayList<File>();
            ArrayList<File> cachedDirs = new ArrayList<File>();
            listFiles(dirHandle, cachedFiles, cachedDirs);
            for (File file : cachedFiles) {
                String absolutePath = file.getAbsolutePath();
                if (!files.contains(absolutePath)) {
                    file.delete();
                }
            }
            // File.delete removes only empty directories, so directories that still hold kept
            // files remain.
            for (File dir : cachedDirs) {
                dir.delete();
            }

            // The checksum is stored only after a run without errors, so any failure makes the
            // next run go through the playlist again.
            if (noErrors) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("manifestmd5", md5);
                editor.apply();
            }
            sendUpdateDone(noErrors, numServerErrors, new Date().getTime());
        } catch (IOException e) {
            Log.i("MDT", "Downloader IO ERROR", e);
        } finally {
            context.stopForeground(true);
        }
    }
}
