package com.ixlevan.usakentucky;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app has no ads here, so ad containers stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    /** Would refresh the loaded ads; the stand-in has none. */
    public static void refresh() {
    }
}
