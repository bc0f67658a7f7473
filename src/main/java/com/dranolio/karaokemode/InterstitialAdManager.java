/*
 * Loads and shows full-screen interstitial ads with a minimum gap between showings, kept as the
 * "lastAdShow" time in the "recPrefs" preferences. Construction records an initial start time and
 * begins the first load. maybeShowAd shows an ad only when enough time has passed since
 * lastAdShow, and otherwise makes sure one is loading. Closing an ad starts loading the next, so
 * one is normally ready for the following call.
 */
package com.dranolio.karaokemode;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class InterstitialAdManager {

    public InterstitialAd interstitialAd;
    private Context context;
    /**
     * Static, so one flag is shared by every instance; when it is false, loadAd and maybeShowAd do
     * nothing.
     */
    private static boolean adsEnabled = true;
    /**
     * Set after a show; a load failure after that retries loadAd once and clears the flag.
     */
    private boolean showPending = false;

    InterstitialAdManager(Context context, String adUnitId){
        this.context = context;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(showPending) {
                    loadAd();
                    showPending = false;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Prepares the next ad as soon as the shown one is dismissed.
                loadAd();
            }
        });

        recordAdStart();
        loadAd();
    }

    private void recordAdStart() {
        SharedPreferences recPrefs = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = recPrefs.edit();

        long lastAdShow = recPrefs.getLong("lastAdShow", 0);

        // Resets the timer only on first run or when the last show is over an hour old, and then
        // sets it 30 seconds in the future. With the 60-second gap in maybeShowAd, a first ad can
        // show about 90 seconds after start, or after 210 seconds on the 180-second path.
        if(lastAdShow ==0 || System.currentTimeMillis()- lastAdShow >3600_000){
            editor.putLong("lastAdShow", System.currentTimeMillis() + 30_000);
            editor.apply();
        }
    }


    private void loadAd() {
        // Prevents duplicate requests: an ad that is loading or already loaded is not requested
        // again.
        if(!interstitialAd.isLoading() && !interstitialAd.isLoaded() && adsEnabled) {
            // Create ad request.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // Add the test devices.
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adRequestBuilder.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8");
            adRequestBuilder.addTestDevice("C7EC71F8ADF773CAF17EA0C21959AFDB");
            adRequestBuilder.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8");
            adRequestBuilder.addTestDevice("A5963CDAE7AD2B4705250A523BEA5100");
            adRequestBuilder.addTestDevice("59396E367B0D437E4336588108DBEB36");
            adRequestBuilder.addTestDevice("490136B4088EEAA33D12FE08D8165225");
            adRequestBuilder.addTestDevice("74997D69235F9244A2065CBBDCE707D4");
            adRequestBuilder.addTestDevice("B329BDA04DAB8AE8E6219EAB0E7EB1F2");

            AdRequest adRequest = adRequestBuilder.build();

            // Request new interstitial ad.
            interstitialAd.loadAd(adRequest);
        }
    }

    void maybeShowAd(boolean prepareOnly) {
        if(!adsEnabled) return;

        SharedPreferences recPrefs = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        long lastAdShow = recPrefs.getLong("lastAdShow", 0);
        // prepareOnly uses the shorter 60-second gap, while the other path needs 180 seconds. For
        // example, with lastAdShow 100 seconds ago an ad shows only when prepareOnly is true.
        if(prepareOnly){
            if(System.currentTimeMillis() - lastAdShow>60_000) showAd();
            else{
                if(!interstitialAd.isLoaded() && !interstitialAd.isLoading()) loadAd();
            }
        }
        else {
            if (System.currentTimeMillis() - lastAdShow > 180_000) showAd();
            else {
                if(!interstitialAd.isLoaded() && !interstitialAd.isLoading()) loadAd();
            }
        }
    }

    /**
     * lastAdShow advances only inside the interstitialAd.isLoaded() branch. Otherwise the timer is
     * unchanged and the next maybeShowAd call can try again.
     */
    private void showAd() {
        if(interstitialAd.isLoaded()) {
            interstitialAd.show();
            showPending = true;

            SharedPreferences sharePref = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePref.edit();
            editor.putLong("lastAdShow", System.currentTimeMillis());
            editor.apply();
        }
        // Runs even when nothing was shown, so a missing ad starts loading for the next call.
        loadAd();
    }
}
