/*
 * Receives a shared video url in onStartCommand, skips it if the stored set already holds it, and
 * otherwise runs a background UrlCheckTask that asks an oEmbed endpoint for the title, falling
 * back to a plain request to the url itself. A found title, or "Undefined" when only the url
 * answered with HTTP 200, is saved to the "youtubeUrls" string set in the "recPrefs" preferences
 * as url, separator, title, and local broadcasts then tell listeners to refresh the recent list
 * and to finish. The static prefs, toast and pendingChecks are shared by all tasks, and the
 * service stops itself once pendingChecks falls to zero.
 */
package com.dranolio.karaokemode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class AddSharedVideoService extends Service {

    /**
     * Created in onStartCommand on first use; every other method reads it, so onStartCommand must
     * run before them.
     */
    public static SharedPreferences prefs;
    static Toast toast;
    /**
     * Raised in doInBackground and lowered in onPostExecute; onPostExecute stops the service when
     * it reaches zero.
     */
    static int pendingChecks;

    public AddSharedVideoService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (prefs == null)
            prefs = this.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        if(intent != null){
            String url = intent.getStringExtra("url_vid");
            // A start without the "url_vid" extra does nothing except keep the service sticky.
            if(url != null)
                if(!hasSavedUrl(url))
                    new UrlCheckTask(url).execute();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and such a
        // restart may deliver a null intent, which the check above covers.
        return START_STICKY;
    }

    private boolean hasSavedUrl(String url) {
        Set<String> youtubeUrlsSet = prefs.getStringSet("youtubeUrls", null);
        if (youtubeUrlsSet != null) {
            for (String entry: youtubeUrlsSet) {
                // saveUrlEntry stores each entry as url, separator, title, so the url is parts[0];
                // String.split drops trailing empty parts, so an entry with an empty title splits
                // to one part and is never matched.
                String[] parts = entry.split("\u00bf_@##_@");
                if(parts.length > 1) {
                    String httpSavedUrl = parts[0];
                    // Both sides are trimmed, so urls that differ only by surrounding whitespace
                    // count as the same.
                    if (httpSavedUrl.trim().equals(url.trim()))
                        return true;
                }
            }
        }
        return false;
    }

    private void showToast(String message, boolean lengthLong){
        // Cancelling the previous toast keeps only the newest message on screen when several
        // checks finish close together.
        if(toast != null) {
            toast.cancel();
        }
        if(lengthLong)
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        else
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Gravity is set only below Android 11 (R), because from R on text toasts ignore
        // setGravity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static void saveUrlEntry(SharedPreferences prefs, String url, String title){
        Set<String> youtubeUrlsSet = prefs.getStringSet("youtubeUrls", null);
        if (youtubeUrlsSet == null)
            youtubeUrlsSet = new HashSet<>();
        else
            // The set returned by SharedPreferences must not be modified in place
            youtubeUrlsSet = new HashSet<>(youtubeUrlsSet);
        // A set keeps one copy of each string, so the same url and title added again changes
        // nothing, while the same url with another title becomes a second entry.
        youtubeUrlsSet.add(url+"\u00bf_@##_@"+title);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putStringSet("youtubeUrls",youtubeUrlsSet);
        // apply writes to disk in the background, but the in-memory preferences return the new set
        // at once.
        edit.apply();
    }

    /**
     * Checks if source conforms to YouTube url requirements.
     *
     * @param source URL source.
     * @return A boolean result.
     */
    public static Boolean isYoutubeUrl(String source) {
        // Plain substring test, so any string containing "youtube" or "youtu.be" anywhere passes.
        return source.contains("youtube") || source.contains("youtu.be");
    }



    private void sendFinishBroadcast(){
        Intent i = new Intent("finishActivity");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendUpdateBroadcast(){
        Intent messageIntent = new Intent("update-recent-list");
        messageIntent.putExtra("update", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    private class UrlCheckTask extends AsyncTask<Void, Void, String> {

        String url;

        UrlCheckTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... args) {
            pendingChecks++;
            // try to get Youtube title. If no results, check whether the url itself responds
            try {
                Log.i("VideoCheck", "Url to check..." + url);
                // The shared url is URL-encoded so that its own query string stays inside the
                // single "url" parameter. The JSON reply carries a "title" field. The endpoint is the
                // "oembed_endpoint" setting, YouTube's own by default.
                URL vidInfo = new URL(prefs.getString("oembed_endpoint", "https://www.youtube.com/oembed") + "?url=" + URLEncoder.encode(url, "UTF-8") + "&format=json");
                String jsonContent = fetchText(vidInfo);
                JSONObject infoToJson = new JSONObject(jsonContent);
                return infoToJson.getString("title");
            } catch (Exception ignored) {
                // Reached on any failure of the oEmbed step: a bad endpoint, an empty or non-JSON
                // reply (fetchText returns "" on error, which JSONObject rejects), or a reply
                // without "title".
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Only HTTP 200 counts as reachable; any other code or an exception ends in
                    // null, so the url is not saved.
                    if(code == HttpURLConnection.HTTP_OK) {
                        // onPostExecute looks for this marker to show the error toast, yet it
                        // still saves the entry.
                        return "Undefined";
                    }
                } catch (Exception ignored1) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String title) {
            pendingChecks--;
            if (title != null) {
                if(title.equals("Undefined"))
                    showToast(getString(R.string.yt_add_video_error), true);
                else
                    showToast(getString(R.string.yt_add_to_km), false);
                // Both the "Undefined" and the real-title cases save the url, so a later share of
                // the same url is skipped by hasSavedUrl.
                sendUpdateBroadcast();
                saveUrlEntry(prefs, url, title);
            }
            // Sent after every check, whether or not anything was saved.
            sendFinishBroadcast();
            // The last check done, the service has nothing left to do.
            if (pendingChecks == 0)
                stopSelf();
        }

        /**
         * Requests content to website and returns it so that it can be parsed for info.
         *
         * @param url Requires Youtube URL.
         * @return The info text extracted from the Youtube URL website.
         */
        private String fetchText(URL url) {
            StringBuilder text = new StringBuilder();
            BufferedReader bufferedReader;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    text.append(line);
                }

                bufferedReader.close();
            } catch (Exception e) {
                // On a read failure the text gathered so far, possibly empty, is returned.
                e.printStackTrace();
            }
            return text.toString();
        }
    }


}
