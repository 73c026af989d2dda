// Stand-in for the ad network's helper, which is not rebuilt: no ad is ever loaded or shown.
package com.drarevan.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        // No ad network: the banner slot stays empty.
    }

    static void reset() {
        // No ad state to clear.
    }
}
