/*
 * Runs one native audio render per intent as a foreground IntentService: onHandleIntent builds the
 * progress notification and goes foreground, then readParamsAndRender takes path, title and MIME
 * type from the intent, holds a partial wake lock and calls JNI.renderToFile synchronously. The
 * JniCallback forwards progress to local "int_from_converter" broadcasts and to the notification,
 * waits while the static paused flag is set, and on completion copies the output into MediaStore.
 * The outcome is then broadcast as -1000 with the created uri, or -3000 when stopped is set. The
 * static pauseRendering, resumeRendering and stopRendering methods let other code steer the render
 * that is running.
 */
package com.dranolio.karaokemode;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

public class AudioCreatorService extends IntentService {

    /**
     * Used both for the channel created in createNotificationChannel and for the builder in
     * initNotification.
     */
    public static String channelId = "my_channel_01";
    /**
     * Values put under "int_from_converter" in the MainActivity intent: 1 while rendering, 2 once
     * completed.
     */
    public static int renderingExtraValue = 1;
    public static int completedExtraValue = 2;
    /**
     * Two separate ids, so the completion notice posted under completedNotificationId survives
     * stopForeground(true), which removes only the foreground notification.
     */
    public static int renderingNotificationId = 198234;
    public static int completedNotificationId = 198235;
    /**
     * While true, onHandleIntent never calls showCompletedNotification.
     */
    public static boolean completionNoticeDisabled = true;

    /**
     * volatile because pauseRendering and resumeRendering set it from other threads while the
     * render callback's wait loop reads it.
     */
    private static volatile boolean paused;
    /**
     * Set by onError and by the return value of renderToFile; onHandleIntent reads it to choose
     * between the failure and the completion broadcast.
     */
    private boolean stopped = false;

    /**
     * Last progress value shown in the notification.
     */
    int lastPercent = 0;

    /**
     * The single NotificationBuilder instance used by this service.
     */
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;

    PowerManager.WakeLock wakeLock = null;

    String outputPath = "", trackTitle = "", mimeType = "";

    Uri outputUri = null;

    public AudioCreatorService() {
        super("AudioConverter");
    }

    /**
     * Sends the callback's permille values, and 100 at completion, under "audio_progress", the
     * same key that carries the negative status codes -1000, -2000 and -3000.
     */
    private void broadcastProgress(int value){
        Intent progressIntent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress",value);
        progressIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AudioCreatorService.this).sendBroadcast(progressIntent);
    }
    private void broadcastFailure() {
        Intent progressIntent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        // -3000 marks failure and cannot be confused with any progress value.
        bundle.putInt("audio_progress",-3000);
        progressIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AudioCreatorService.this).sendBroadcast(progressIntent);
    }
    private void broadcastCancelled() {
        Intent progressIntent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress",-2000);
        progressIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AudioCreatorService.this).sendBroadcast(progressIntent);
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.rendering_channel_name);
        String description = getString(R.string.rendering_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // With no sound and IMPORTANCE_LOW, the frequent progress updates on this channel stay
        // silent.
        channel.setSound(null,null);
            // Register the channel with the system; you can't change the importance
	    // or other notification behaviors after this
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showCompletedNotification(){
        // onHandleIntent has normally built the builder already; this guard covers a call without
        // it.
        if(notificationBuilder == null)
            initNotification();

        // The completed state is also saved as an int preference under the same key, not only in
        // the intent extras.
        StorageUtils.setIntPref(this,"int_from_converter",completedExtraValue);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("int_from_converter",completedExtraValue);
        notificationIntent.putExtras(bundle);


        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from Android 6.0 (M); below that only FLAG_UPDATE_CURRENT is
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 and the same MainActivity target as in initNotification give the same
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extra with the completed value.
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(getResources().getString(R.string.completed));
        notificationBuilder.setContentText(getResources().getString(R.string.successfully_completed));
        // setProgress(0, 0, false) removes the progress bar from the notification.
        notificationBuilder.setProgress(0,0,false);
        notificationManager.notify(completedNotificationId, notificationBuilder.build());
    }
    public static void pauseRendering(){
        paused = true;
    }

    private void releaseWakeLock() {
        // A lock that is null or already released is left alone, so a second call, such as from
        // onTaskRemoved after readParamsAndRender, does nothing.
        if(wakeLock != null)
            if(wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                    wakeLock = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    public static void resumeRendering(){
        paused = false;
    }

    private void initNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("int_from_converter",renderingExtraValue);
        notificationIntent.putExtras(bundle);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Notification channels exist from Android 8.0 (O); below that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_km);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle("");
        // Shows "0%" until the first progress update arrives.
        notificationBuilder.setContentText(getResources().getString(R.string.rendering) + 0 + "%");
        notificationBuilder.setProgress(100, 0, false);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void startRendering(){
        // -1 differs from every real percent, so the first callback, even at 0, updates the
        // notification.
        lastPercent = -1;
        JNI jni = new JNI(getApplicationContext());
        JNI.JniCallback callback = new JNI.JniCallback() {
            @Override
            public void onProgress(int permille) {
                broadcastProgress(permille);
                // Every permille is broadcast, but the notification changes only when permille/10
                // changes: 57 and 59 both give 5, so only the first of them reaches
                // updateNotificationProgress.
                int percent = permille/10;
                if(percent != lastPercent) {
                    lastPercent = percent;
                    updateNotificationProgress(percent);
                }

                // This blocks the thread on which the native render reports progress, holding the
                // render until resumeRendering or stopRendering clears paused; the 50 ms sleep
                // keeps the wait cheap.
                while(paused){
                    try{
                        Thread.sleep(50);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // JNI.dispatchResult calls this when the cancel flag is set after the render
                // returns; onHandleIntent then broadcasts failure.
                stopped = true;
            }

            @Override
            public void onComplete(String outputPath) {

                Context context = getApplicationContext();
                String directoryName = context.getString(R.string.app_name);
                File output = new File(outputPath);
                String musicRelativePath = StorageUtils.getMusicRelativePath(directoryName);
                // Copies the rendered file into MediaStore under the app's music folder, named by
                // trackTitle and typed by mimeType; broadcastCompleted later sends the returned
                // uri.
                outputUri = StorageUtils.copyToMediaStore(context, output, musicRelativePath, directoryName, trackTitle, getResources().getString(R.string.app_name), mimeType);
                broadcastProgress(100);
                updateNotificationProgress(100);
            }

            @Override
            public void onCancelled() {
                broadcastCancelled();
            }
        };
        // renderToFile blocks until the native render ends and returns the cancel flag, so a
        // cancelled render also leaves stopped true.
        stopped = jni.renderToFile(outputPath, callback);
    }

    public static void stopRendering(){
        // cancelAll sets JNI's static cancel flag, so it reaches whichever JNI instance is
        // rendering.
        JNI.cancelAll();
        // A paused render would wait forever for a resume.
        resumeRendering();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A notification is created when onHandleIntent is invoked
        initNotification();

        // startForeground needs a built notification, so initNotification must run first.
        Notification notification = notificationBuilder.build();

        //Change status to foreground service
        startForeground(renderingNotificationId, notification);

        readParamsAndRender(intent);

        // A cancelled render also takes this branch, because stopped holds the cancel flag.
        if(stopped)
            broadcastFailure();
        else
            broadcastCompleted();

        if(!completionNoticeDisabled && !stopped)
            showCompletedNotification();

        // Destroy the service
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task cancels native rendering, ends a pause so the render can stop,
        // disables rendering in MainActivity and releases the wake lock. A running onHandleIntent
        // then returns with stopped set.
        stopRendering();
	    MainActivity.setRenderingEnabled(getApplicationContext(),false);
	    stopForeground(true);
	    releaseWakeLock();
    }

    /**
     * Updates the progress notification using notificationBuilder.
     */
    public void updateNotificationProgress(int percentDone) {
        // Called from the render callback; the guard creates the builder and manager if they do
        // not exist yet.
        if (null == notificationBuilder)
            initNotification();

        // The title changes from the empty placeholder to trackTitle on the first update.
        notificationBuilder.setContentTitle(trackTitle);
        notificationBuilder.setContentText(getResources().getString(R.string.rendering) + percentDone + "%");
        notificationBuilder.setProgress(100, percentDone, false);

        // Uses the same id as startForeground, so the foreground notification is updated in place.
        notificationManager.notify(renderingNotificationId, notificationBuilder.build());
    }

    private void broadcastCompleted(){
        Intent progressIntent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        String outputUriStr = null;
        if(outputUri != null)
            outputUriStr = outputUri.toString();
        // -1000 signals success; the uri string is null when the MediaStore copy returned no uri.
        bundle.putInt("audio_progress",-1000);
        bundle.putString("created_audio_uri", outputUriStr);
        progressIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AudioCreatorService.this).sendBroadcast(progressIntent);
    }

    /**
     * audioParams must hold at least three entries, in this order: output path, track title,
     * MIME type. A missing extra or a shorter list throws.
     */
    private void readParamsAndRender(Intent intent) {
        ArrayList<String> audioParams = intent.getStringArrayListExtra("audioParams");
        outputPath = audioParams.get(0);
        trackTitle = audioParams.get(1);
        mimeType = audioParams.get(2);
        // An IntentService handles queued intents one after another on the same instance, so the
        // previous intent's outcome is cleared here.
        stopped = false;

	    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    if (powerManager != null) {
		    // A partial wake lock keeps the CPU running while the screen is off, so a long render
		    // is not suspended.
		    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		    wakeLock.acquire();
	    }

        startRendering();

        // Runs after every outcome, since startRendering returns only once the render has ended.
        MainActivity.setRenderingEnabled(getApplicationContext(),false);
        releaseWakeLock();
    }
}
