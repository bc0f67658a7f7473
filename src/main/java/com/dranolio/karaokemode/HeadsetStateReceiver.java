/*
 * Tracks whether a wired or Bluetooth headset is connected and reports each change to one
 * ConnectionListener. The constructor seeds the Bluetooth flag by asking for the headset profile
 * proxy, whose callback arrives later. After that, onReceive updates the wired and Bluetooth flags
 * from plug and link broadcasts. isConnected combines both flags, while the listener hears about
 * each single change.
 */
package com.dranolio.karaokemode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * a class to listen to headphones connect/disconnect state
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    /**
     * Kept apart from the Bluetooth flag so that isConnected stays true while either source is
     * still connected.
     */
    private boolean wiredConnected = false;
    private boolean bluetoothConnected = false;

    /**
     * Set only while the headset profile proxy is bound; onServiceDisconnected clears it again.
     */
    private BluetoothHeadset headset;
    private ConnectionListener listener;
    private BluetoothProfile.ServiceListener serviceListener;

    public HeadsetStateReceiver(Context context) {
        // just to get current status
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return; // device has no bluetooth
        if (!adapter.isEnabled()) return;
        if (serviceListener != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The callback is typed for any profile, so only a HEADSET proxy may be cast
                // below.
                if (profile != BluetoothProfile.HEADSET) {
                    return;
                }
                headset = (BluetoothHeadset) proxy;
                // The proxy is the headset profile, not a headset: only a connected device counts,
                // and none can be seen without the Bluetooth permission.
                try {
                    bluetoothConnected = !headset.getConnectedDevices().isEmpty();
                } catch (SecurityException e) {
                    bluetoothConnected = false;
                }
                // Fires only if a listener was set before this asynchronous callback ran; a
                // disconnected result is not reported from here.
                if(bluetoothConnected && listener!=null) listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if(profile != BluetoothProfile.HEADSET) return;
                headset = null;
                bluetoothConnected = false;
            }
        };
        // Starts the asynchronous bind; until onServiceConnected runs, bluetoothConnected stays
        // false.
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)) return;
        // Broadcasts with an empty or null action are ignored, and any action other than these
        // three cases falls through untouched.
        switch (action){
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                bluetoothConnected = true;
                // Each case reports only its own change, so a wired unplug calls onDisconnected
                // even while Bluetooth is still up; callers needing the combined state should
                // check isConnected.
                if(listener!=null) listener.onConnected();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                bluetoothConnected = false;
                if(listener!=null) listener.onDisconnected();
                break;
            case Intent.ACTION_HEADSET_PLUG:
                // The plug broadcast carries 1 for plugged and 0 for unplugged in "state"; a
                // missing extra gives -1, matches neither branch and leaves wiredConnected
                // unchanged.
                int state = intent.getIntExtra("state", -1);
                if(state==0){
                    wiredConnected = false;
                    if(listener!=null) listener.onDisconnected();
                }
                else if(state==1){
                    wiredConnected = true;
                    if(listener!=null) listener.onConnected();
                }
                break;
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return wiredConnected || bluetoothConnected;
    }

    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }
}
