/*
 * Accepts text shared through ACTION_SEND and, when AddSharedVideoService.isYoutubeUrl accepts it,
 * starts that service with the text under the "url_vid" extra. The activity then stays open until
 * a local broadcast with the action "finishActivity" reaches it, and onDestroy unregisters that
 * receiver.
 */
package com.dranolio.karaokemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ShareReceiverActivity extends AppCompatActivity {

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void registerFinishReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finishActivity"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_share);

        Intent intent = getIntent();
        // Text that is missing or fails the URL check starts nothing, but the layout is still
        // shown.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                String sharedLink = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedLink != null && AddSharedVideoService.isYoutubeUrl(sharedLink)) {
                    Intent serviceIntent = new Intent(getApplicationContext(), AddSharedVideoService.class);
                    serviceIntent.putExtra("url_vid", sharedLink);

                    startService(serviceIntent);
                }
            }
        }

        // Registered on every start, even when nothing was shared, so any "finishActivity"
        // broadcast closes this screen.
        registerFinishReceiver();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
