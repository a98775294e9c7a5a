/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is fetched, and the ad space stays
 * empty and hidden.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
