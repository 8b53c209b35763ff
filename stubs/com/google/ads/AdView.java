/*
 * Stand-in for the ad service's banner view: ads are not rebuilt here. It inflates from the
 * layout, shows as the footer's plain box and takes the request without fetching anything.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches nothing, unlike the SDK's loadAd, which requests an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
