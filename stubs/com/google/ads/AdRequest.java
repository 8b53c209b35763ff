/*
 * Stand-in for the ad service's request: ads are not rebuilt here. It only takes what the app
 * sets on it.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
    public static final int a_3 = 3;

    public void a(int value) {
    }

    /**
     * Ignores the location, unlike the SDK's request.
     */
    public void setLocation(Location location) {
    }
}
