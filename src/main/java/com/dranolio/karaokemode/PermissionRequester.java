/*
 * Requests one runtime permission at a time for an AppCompatActivity and reports the outcome to a
 * PrefChangeListener. The constructor registers a single ActivityResultLauncher. requestPermission
 * stores the permission name, rationale text and callback in fields that the launcher's result
 * lambda reads later, so a new request replaces the one before it. If the user denies and the
 * system asks for a rationale, a PermissionDialog explains it and OK relaunches the same request;
 * a denial without a rationale reports false. Static helpers check the record, notification and
 * storage permissions, choosing the storage permission and text by SDK level.
 */
package com.dranolio.karaokemode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequester {

    AppCompatActivity activity;
    ActivityResultLauncher<String> permissionLauncher;
    String pendingName = null;
    String rationaleMessage = null;
    PrefChangeListener callback;

    /**
     * Must be built while the activity can still register result callbacks, which AndroidX allows
     * only before the activity is started, so create this during activity creation.
     */
    PermissionRequester(AppCompatActivity activity){
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                // Permission is granted. Continue the action.
                if (callback != null)
                    callback.onPrefChanged(pendingName, true);
            } else {
                // A denial that gets a rationale does not reach the callback yet; it is reported
                // only after the user taps OK and the retried request finishes, and never if the
                // dialog closes without OK.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, pendingName)) {
                    // Explain that the permission is needed.
                    showRationaleDialog();
                } else {
                    if (callback != null)
                        callback.onPrefChanged(pendingName, false);
                }
            }
        });
    }

    private void showRationaleDialog(){
        PermissionDialog dialog = new PermissionDialog();
        dialog.setExplanation(rationaleMessage);
        dialog.setPermissionListener(
                isOk -> {
                if (isOk)
                    permissionLauncher.launch(pendingName);
                }
        );
        dialog.show(activity.getSupportFragmentManager(), "mPermissionExplanationDialog");
    }

    public static boolean hasRecordPermission(Context context){
        // Anything other than PERMISSION_DENIED counts as granted; checkSelfPermission returns
        // only GRANTED or DENIED.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED;
    }

    public static String getStorageRationale(Context context){
        // TIRAMISU is API 33 and R is API 30, so there are three text variants: 33 and up, 30 to
        // 32, and below 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.getString(R.string.storage_rationale_permission_33);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getString(R.string.storage_rationale_permission_30);
        } else {
            return context.getString(R.string.storage_rationale_permission);
        }
    }

    /**
     * The launch is asynchronous: the result arrives later in the constructor's lambda, which
     * reads these fields, so calling this again before it returns replaces the pending name and
     * callback.
     */
    public void requestPermission(String pendingName, String rationaleMessage, PrefChangeListener callback){
        this.pendingName = pendingName;
        this.rationaleMessage = rationaleMessage;
        this.callback = callback;
        permissionLauncher.launch(this.pendingName);
    }

    public boolean isNotificationPermissionGranted(){
        // Before API 33 there is no POST_NOTIFICATIONS runtime permission, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_DENIED;
        } else
            return true;
    }

    /**
     * Returns the storage permission this SDK level needs when it is denied, or an empty string
     * when it is held, so callers test for emptiness rather than null; for example, on API 31 with
     * READ_EXTERNAL_STORAGE denied, it returns that permission name.
     */
    static String missingStoragePermission(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_DENIED)
                return Manifest.permission.READ_MEDIA_AUDIO;
            else
                return "";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED)
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            else
                return "";
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED)
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            else
                return "";
        }
    }
}
