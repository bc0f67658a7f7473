/*
 * Static helpers for the app's files and UI: pixel conversion, toasts, file-name parsing and
 * unique naming, preference access, and saving audio into the shared media library.
 * copyToMediaStore is the main path. On Android 10 and later it picks a free display name through
 * findAvailableName and mediaExists, inserts a media row, streams the file in with copyStream and
 * deletes the source. On older versions it hands off to insertAudioFile, which registers the
 * existing file by its path. The helpers keep no state and read only their arguments and the given
 * Context.
 */
package com.dranolio.karaokemode;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class StorageUtils {

    /**
     * Scales by screen density; for example, 16 dp at density 2.75 gives 44 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    public static void showToastFromResource(Context context, int resourceId, boolean quick){
        showToast(context, context.getString(resourceId), quick);
    }

    public static void showToast(Context context, String text, boolean quick) {
        // quick selects LENGTH_SHORT; otherwise the toast uses LENGTH_LONG.
        Toast toast = Toast.makeText(context, text, !quick ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // Places the toast near the top of the screen, pushed down by the dp64 dimension.
        toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelOffset(R.dimen.dp64));
        toast.show();
    }

    static boolean isAndroidQOrLater(){
        // SDK levels above P start at Q, so this is true from API 29 on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    static boolean canAccessFile(Context context, File file){
        File filesDir = context.getFilesDir();
        File extFilesDir = context.getExternalFilesDir(null);

        String path = file.getAbsolutePath();

        // Files under the app's own internal or external directories always count as readable; the
        // match is a substring test on absolute paths.
        if(path.contains(filesDir.getAbsolutePath()) || extFilesDir != null && path.contains(extFilesDir.getAbsolutePath())) return true;

        // Outside those directories, Android 10 and later counts as unreadable whatever the file
        // permissions are.
        if(isAndroidQOrLater()) return false;
        else return file.canRead();
    }

    public static String getFileName(String absolutePath) {
        // For example, "/sdcard/Music/a.mp3" gives "a.mp3"; with no slash, lastIndexOf is -1, so
        // the whole string comes back.
        return absolutePath.substring(absolutePath.lastIndexOf("/")+1);
    }

    @NonNull
    public static String getFileNameWithoutExtension(String absolutePath){
        String fileName = StorageUtils.getFileName(absolutePath);
        // Cuts at the last dot only, so "take.v2.wav" gives "take.v2", and a name with no dot is
        // returned whole.
        int index = fileName.lastIndexOf(".");
        if (index == -1) index = fileName.length();
        return fileName.substring(0, index);
    }

    static String getExtension(String absolutePath) {
        // For example, "/x/a.mp3" gives "mp3"; with no dot the whole path comes back.
        return absolutePath.substring(absolutePath.lastIndexOf(".")+1);
    }

    public static File getMusicFile(String fileName){
        File dir = getMusicDirectory();
        return new File(dir, fileName);
    }

    static Uri copyToMediaStore(Context context, File file, String relativePath,
                                String musicGroupId, String title, String groupName, String mimeType){
        if(isAndroidQOrLater()) {
            // The title comes back from findAvailableName with this suffix attached, so
            // DISPLAY_NAME holds the full file name.
            String extension = "." + getExtension(file.getAbsolutePath());
            title = findAvailableName(context, relativePath, title, extension);

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, "com.dranolio.karaokemode");
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
            values.put(MediaStore.Audio.Media.ARTIST, groupName);

            //inserting the entry into the external audio collection
            Uri uri =
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means no row was created, so the method returns null and leaves the
            // source file alone.
            if(uri != null) {
                try {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    InputStream inputStream = resolver.openInputStream(Uri.fromFile(file));
                    boolean copied = copyStream(inputStream, outputStream);
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                    // A failed copy keeps the source and goes to the failure path below.
                    if (!copied) throw new IOException("copy into the media store failed");

                    MediaScannerConnection.scanFile(context, new String[]{new File(uri.getPath()).toString()}, null, null);
                    // The source is deleted only after a complete copy, so after any failure it
                    // stays where it was.
                    file.delete();
                    return uri;
                } catch (Exception e) {
                    // Removes the partly written media row so that a failed save leaves no empty
                    // entry.
                    resolver.delete(uri, null, null);
                }
            }
            return null;
        }
        else{
            // Before Android 10 the file stays in place and is only registered; relativePath plays
            // no part on this path.
            return insertAudioFile(context, file, title, groupName, mimeType);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Any exception, including one from a null
     * stream, gives false. Neither stream is closed here; the caller closes both.
     */
    private static boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buf = new byte[4096];
            int len = is.read(buf, 0, 4096);
            while (len >= 0) {
                os.write(buf, 0, len);
                len = is.read(buf, 0, 4096);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static String findAvailableName(Context context, String relativePath, String displayName, String extPlusDot){
        String appendix = "";
        // The first check uses the bare name, and each taken name moves on to the next suffix. For
        // example, if "Take.mp3" and "Take (1).mp3" exist, "Take (2).mp3" is returned.
        for(int i =1; mediaExists(context, relativePath, displayName + appendix + extPlusDot); i++){
            appendix = " (" + i + ")";
        }

        return displayName + appendix + extPlusDot;
    }

    private static boolean mediaExists(Context context, String relativePath, String displayName){
        // RELATIVE_PATH only exists from Android 10 on, so before that every name counts as free.
        if(!isAndroidQOrLater()) return false;

        String[] projection = {MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME};
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection =  "((" + MediaStore.Audio.Media.RELATIVE_PATH + " = ?) AND (" + MediaStore.Audio.Media.DISPLAY_NAME + " = ?))";
        // The two arguments fill the ? placeholders in order, so names containing quotes need no
        // escaping.
        String[] selectionArgs = new ArrayList<String>(){{
            add(relativePath);
            add(displayName);
        }}.toArray(new String[0]);

        boolean exists = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, null);
        if(cursor != null){
            // Any matching row means the name is taken; the cursor is closed in either case.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    public static File getMusicDirectory(){
        // mkdirs returns false when the directory already exists, which is why its result is
        // ignored.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    static String getMusicRelativePath(String groupName){
        // For example, "Band" gives "Music/Band/"; the same form is used both when inserting and
        // when looking up in mediaExists.
        return Environment.DIRECTORY_MUSIC + "/" + groupName + "/";
    }

    // for phone without Android Q
    public static Uri insertAudioFile(Context context, File destination, String title
            , String groupName, String mimeType) {
        // DATE_ADDED is in seconds since the epoch; the UTC zone does not change the instant, only
        // the calendar fields.
        long dateAdded = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;

        long duration = 0;
        try {
            Uri uri = Uri.fromFile(destination);
            // Duration is read in milliseconds; any failure, such as an unreadable file, leaves it
            // at 0 and the row is still inserted.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            //noinspection ConstantConditions
            duration = Integer.parseInt(mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mediaMetadataRetriever.release();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        long size = destination.length();

        ContentValues content = new ContentValues();
        content.put(MediaStore.Audio.Media.TITLE, title);
        content.put(MediaStore.Audio.Media.ARTIST, groupName);
        // Every file saved on this path goes into the same fixed album.
        content.put(MediaStore.Audio.Media.ALBUM, "Karaoke Mode");
        content.put(MediaStore.Audio.Media.SIZE, size);
        content.put(MediaStore.Audio.Media.DURATION, duration);

        if (mimeType != null) {
            content.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        }
        content.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);

        // On this path the row points at the existing file by its absolute path instead of
        // receiving a copy of its bytes.
        content.put(MediaStore.Audio.Media.DATA, destination.getAbsolutePath());

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);

        // Asks the media scanner to refresh the entry, passing the returned uri as the intent
        // data.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);

        return uri;
    }

    static float getTrackDuration(Context context, MediaTrack track){
        float duration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, track.getUri());
            // Converts milliseconds to seconds, so "215300" gives 215.3; any failure returns 0.
            duration = Integer.parseInt(mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;
            mediaMetadataRetriever.release();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return duration;
    }

    public static void toggleKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard: it is shown if hidden and hidden if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    static public File getStorageDir(Context context, String albumName) {
        File file;
        String externalStorageState = Environment.getExternalStorageState();
        // Uses the app's external directory for albumName when external storage is mounted;
        // otherwise it falls back to the internal files directory, where albumName plays no part.
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)){
            file = context.getExternalFilesDir(albumName);
        }
        else {
            file = context.getFilesDir();
        }
        return file;
    }

    public static String getUniqueFileName(String path, String fileName, String extension){
        // Spaces become underscores and every character other than letters, digits and underscores
        // is dropped, so "My Song!" becomes "My_Song".
        fileName = fileName.replace(" ", "_");
        String baseName = "";
        for (int i=0; i<fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i)) || fileName.charAt(i) == '_')
                baseName = baseName + fileName.charAt(i);
        }
        if(!path.endsWith("/")){
            path = path + "/";
        }
        if(!extension.startsWith(".")) extension = "." + extension;

        // Tries the plain name, then suffixes 1 to 999, and returns only the base name without
        // path or extension. For example, if "My_Song.mp3" exists, "My_Song1" comes back. If all
        // 1000 names are taken, the plain name is returned.
        for(int i =0; i<1000; i++){
            String fullPath;
            if(i>0) fullPath = path + baseName + i + extension;
            else fullPath = path + baseName + extension;

            if(!new File(fullPath).exists()){
                if(i>0) baseName = baseName + i;
                break;
            }
        }
        return baseName;
    }

    public static int getColorCompat(Context context, int res){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The API 23 overload takes a theme; passing null resolves the color without one.
            return context.getResources().getColor(res, null);
        } else {
            //noinspection deprecation
            return context.getResources().getColor(res);
        }
    }

    public static boolean isNumeric(String s){
        // Accepts an optional sign, digits and at most one dot, ending in a digit: "-3.5", ".5"
        // and "+7" match, while "5." and "1e3" do not.
        return s.matches("[-+]?\\d*\\.?\\d+");
    }

    public static void setBooleanPref(Context context, String prefName, boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefName, value);
        // apply writes to disk in the background, but the new value is visible to getBooleanPref
        // at once.
        editor.apply();
    }

    public static boolean getBooleanPref(Context context, String prefName, boolean default_){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns default_ when the key has never been set.
        return prefs.getBoolean(prefName, default_);
    }

    public static void setIntPref(Context context, String prefName, int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        // Uses the same default preferences file as the boolean helpers.
        editor.putInt(prefName, value);
        editor.apply();
    }
}
