// Stand-in for AdMob's com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
