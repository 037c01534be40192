package com.sylarel.schoolsounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no banner, and the ad layout stays empty and gone.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showBanner(final Activity activity, final LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
