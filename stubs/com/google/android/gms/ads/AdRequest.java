/*
 * Stand-in for Google Mobile Ads' AdRequest (the ad network is not rebuilt here): only what the
 * app calls. See README.md.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
