/*
 * Stand-in for the ad service's full-screen ad: an ad service is not rebuilt here, so this plain
 * replacement has an ad ready as soon as one is loaded, and show() uses it up and reports it closed
 * at once through the listener's onAdClosed(). No network is used and nothing is displayed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Ready at once here, unlike the Mobile Ads SDK, which loads over the network and becomes
        // ready later.
        loaded = true;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        adListener.onAdClosed();
    }
}
