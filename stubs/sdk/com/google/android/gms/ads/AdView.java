// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): a banner view usable in
// layouts that never gets an ad (no fill), so it stays empty. XML attributes are ignored.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
