/*
 * Turns a content or file Uri into a local file path for audio, copying the content into the app's
 * storage folder when no existing path can be resolved. copyToCache stores the callback and runs a
 * CopyTask. That task tries resolvePath first; otherwise it reads size and name metadata, picks an
 * extension, and streams the data with copyStream while publishing whole-percent progress. The
 * static flags cancelled and paused are shared by every copier. onPostExecute reports the path or
 * the cancellation on the main thread.
 */
package com.dranolio.karaokemode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class UriFileCopier {

    /**
     * onCopied gets a null path when nothing could be resolved or copied, and copied is true only
     * when the content was written to a new file.
     */
    public interface CopyCallback {
        // Receives the resulting file path
        void onCopied(String path, boolean copied);

        void onCopyCancelled();

        void onProgress(int progressPercentage);
    }

    /**
     * Setting it ends the copy loop before its next read. Each new task clears it in onPreExecute,
     * which also clears a cancel set before copyToCache.
     */
    public static volatile boolean cancelled = false;
    /**
     * While this is true, the copy loop sleeps in 100 ms steps instead of reading.
     */
    private static volatile boolean paused = false;

    private Activity activity;

    private CopyCallback callback = null;

    public UriFileCopier(Activity activity) {
        this.activity = activity;
    }

    /**
     * The table holds MIME type and extension pairs, and the first match wins. A null or unknown
     * type gives null, and upper-case extensions are used as written.
     */
    private String getMimeExtension(String mimeType) {
        String[] mimeToExt = {
                "audio/audible", "aa", "audio/aac", "AAC", "audio/vnd.audible.aax", "aax",
                "audio/ac3", "ac3",
                "audio/vnd.dlna.adts", "ADT",
                //Audio Interchange File Format AIFF
                "audio/aiff", "aif",
                //Sun audio file
                "audio/basic", "au",
                //Annodex/OGG
                "audio/annodex", "axa",
                //CAF
                "audio/x-caf", "caf",
                //flac
                "audio/flac", "flac",
                "audio/x-gsm", "gsm",
                "audio/x-mpegurl", "m3u",
                "audio/m4a", "m4a",
                "audio/m4b", "m4b", "audio/m4p", "m4p",
                //iTunes
                "audio/x-m4r", "m4r",
                //MIDI
                "audio/mid", "mid",
                //mp3
                "audio/mpeg", "mp3",
                //Vorbis/OGG
                "audio/ogg", "ogg",
                "audio/scpls", "pls",
                //RealAudio
                "audio/x-pn-realaudio", "ra", "audio/x-pn-realaudio-plugin", "rpm",
                //Sound Designer II
                "audio/x-sd2", "sd2",
                "audio/x-smd", "smd",
                // Waveform
                "audio/wav", "wav", "audio/x-wav", "wav", "audio/vnd.wave", "wav", "audio/wave", "wav",
                //Windows Media/ms wax /wma
                "audio/x-ms-wax", "wax", "audio/x-ms-wma", "wma",
                "audio/x-m4a", "m4a"
        };

        for (int i = 0; i < mimeToExt.length; i += 2) {
            if (mimeToExt[i].equals(mimeType)) {
                return mimeToExt[i + 1];
            }
        }

        return null;
    }

    /**
     * The callback is kept on this copier and read when used, so a second call replaces it for any
     * task still running.
     */
    public void copyToCache(Uri uri, CopyCallback callback) {
        this.callback = callback;
        new CopyTask(this).execute(uri);
    }

    /**
     * Copies until end of stream or cancel. An exception is printed, ends the copy and gives
     * false.
     */
    private boolean copyStream(CopyTask task, InputStream input, File output, long length) {
        int bytesRead = 0;
        int progress = -1;
        boolean failed = false;

        try {
            OutputStream out = new FileOutputStream(output);
            try {
                final byte[] buffer = new byte[4096];

                int n = 0;
                // Cancellation is checked before each read, so after it is set at most the block
                // already read is written.
                while (!cancelled && (n = input.read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, n);

                    // Progress changes each time it grows 1%
                    bytesRead += n;
                    if (callback != null) {
                        if (length != -1) {
                            // With length 1,000,000, three 4096-byte blocks give 12,288 bytes,
                            // which is 1 percent. A length of -1 means the size is unknown, so no
                            // progress is sent.
                            int percent = (int) ((bytesRead / ((float) length)) * 100);
                            if (percent != progress) {
                                progress = percent;
                                task.publish(progress);
                            }
                        }
                    }

                    while (paused) {
                        Thread.sleep(100);
                    }
                }
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
        }

        // A cancel that ends the loop without an exception still returns true; doInBackground
        // checks cancelled before it uses that result.
        if (cancelled) {
            // Cancel operation. Delete possible destination file
            if (output.exists()) {
                output.delete();
            }
        }
        return !failed;
    }

    private String resolvePath(Uri uri) {
        String result;
        String uriStr = uri.toString();
        if (uriStr.startsWith("/")) {
            result = uriStr;
        } else if (uriStr.startsWith("file://")) {
            // Convert file Uri to path
            result = uriStr.substring(7);
        } else {
            try {
                result = UriPathResolver.getPath(activity, uri);
                // Try reading the data column
                if (result == null) {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(proj[0]);
                        // If the column is absent or reading it throws, the Uri string itself
                        // becomes the result and no copy is made.
                        result = uriStr;
                        if (columnIndex >= 0) {
                            try {
                                result = cursor.getString(columnIndex);
                            } catch (Exception ignore) {
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Any exception from these lookups gives null, which leads to a copy.
                result = null;
            }
        }

        return result;
    }

    private String decodeUrl(String path) {
        try {
            if (!path.startsWith("content://com.")) {
                path = URLDecoder.decode(path, "UTF-8");
            }
            return path;
        } catch (Exception e) {
            // Decoding failed. Try replacing likely used characters
            return path.replaceAll("\\%20", " ").replaceAll("\\%2B", "+").replaceAll("\\%3D", "=").replaceAll("\\%3F", "?");
        }
    }

    /**
     * doInBackground runs off the main thread and either resolves a path or copies the content.
     * onProgressUpdate and onPostExecute pass results to the owner's callback on the main thread,
     * and copied records whether a new file was written.
     */
    private static class CopyTask extends AsyncTask<Uri, Integer, String> {
        boolean copied = false;

        UriFileCopier owner;

        CopyTask(UriFileCopier copier) {
            owner = copier;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (owner.callback != null) {
                owner.callback.onProgress(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            cancelled = false;
        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(Uri... uris) {
            Uri sourceUri = uris[0];
            String result = owner.resolvePath(sourceUri);

            if (result == null) {
                try {
                    ContentResolver cr = owner.activity.getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    // First try getting extension
                    String extension = mime.getExtensionFromMimeType(cr.getType(sourceUri));

                    String baseName = "audio";
                    String displayName = null;
                    long fileLen = -1;

                    // The size is read before the name, so a failure reading the size leaves
                    // displayName null, baseName "audio" and the length unknown.
                    Cursor metaCursor = cr.query(sourceUri, null, null, null, null);
                    if (metaCursor != null) {
                        try {
                            int idxSize = metaCursor.getColumnIndex(OpenableColumns.SIZE);
                            int idxName = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            metaCursor.moveToFirst();

                            // Try to get length
                            fileLen = metaCursor.getLong(idxSize);
                            // Try to get file name
                            displayName = metaCursor.getString(idxName);
                            // Try get name without extension
                            String name = StorageUtils.getFileNameWithoutExtension("/" + displayName);
                            metaCursor.close();
                            baseName = name;
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileLen = -1;
                            metaCursor.close();
                        }
                    }

                    // Extensions are tried in order: MimeTypeMap, then the table above, then the
                    // text after the last dot of displayName, so "take.final.m4a" gives "m4a". If
                    // none of these gives one, the task returns null without copying.
                    if (extension == null) {
                        // Get mime type
                        String mimeType = cr.getType(sourceUri);
                        extension = owner.getMimeExtension(mimeType);
                    }

                    if (extension == null) {
                        if (displayName != null && displayName.length() > 0) {
                            // Get extension from received file name, if any
                            int dotIndex = displayName.lastIndexOf(".");
                            if (dotIndex != -1) {
                                extension = displayName.substring(dotIndex + 1);
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }

                    // Keep only the last name segment so the copy stays in the storage folder
                    String fileName = new File(baseName + "." + extension).getName();
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        return null;
                    }

                    // Open stream to read
                    InputStream input = cr.openInputStream(sourceUri);
                    // FileOutputStream truncates, so an existing file of the same name in the
                    // storage folder is overwritten.
                    File externalFile = new File(StorageUtils.getStorageDir(owner.activity, null), fileName);

                    // Copy from input stream to file
                    boolean whole = owner.copyStream(CopyTask.this, input, externalFile, fileLen);

                    // copyStream has already deleted the partial file, and the null result leads
                    // onPostExecute to report the cancellation.
                    if (cancelled) {
                        // Operation cancelled, no result to report
                        if (input != null) input.close();
                        return null;
                    }

                    if (input != null) {
                        input.close();
                    }
                    // After a read or write error the file is partial, so no path is reported.
                    if (!whole) return null;

                    result = externalFile.getPath();
                    copied = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = null;
                }
            }

            // Only a file Uri's path is URL-encoded; a _data path or a copy is the file's real name.
            if (result != null && sourceUri.toString().startsWith("file://")) {
                result = owner.decodeUrl(result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (owner.callback != null) {
                // Cancellation is judged from the flag at delivery time, so a cancel set after the
                // copy finished is still reported as a cancellation.
                if (cancelled) {
                    owner.callback.onCopyCancelled();
                } else {
                    owner.callback.onCopied(result, copied);
                }
            }
        }

        /**
         * Exposes the protected publishProgress to copyStream, which runs on the worker thread;
         * each value reaches onProgressUpdate on the main thread.
         */
        void publish(int percentage) {
            publishProgress(percentage);
        }
    }
}
