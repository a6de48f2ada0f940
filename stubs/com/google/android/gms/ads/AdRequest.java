/*
 * Stand-in for the ad service's request: an ad service is not rebuilt here, so this only lets
 * MainActivity's code run. No network is used.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
