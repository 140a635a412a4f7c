// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): a full-screen ad that never
// loads; loadAd answers no fill (onAdFailedToLoad(3), ERROR_CODE_NO_FILL) on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** The listener current when the answer arrives is told, so one set just after loadAd hears it. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(3);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
