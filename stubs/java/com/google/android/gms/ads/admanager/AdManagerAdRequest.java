/*
 * Stand-in for Google Ad Manager's AdManagerAdRequest (an ad service that can't be had here).
 */
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
