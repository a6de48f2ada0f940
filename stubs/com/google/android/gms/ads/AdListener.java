/*
 * Stand-in for the ad service's listener: an ad service is not rebuilt here. onAdClosed() is called
 * when a shown ad is closed, and does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
