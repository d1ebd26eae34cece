/*
 * Empties and hides the ad layout; refresh() hides the last layout again, held weakly.
 */
package com.selberia.radioBanten;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service, which can't be had here: it serves no ads, so the ad area is kept
 * out of the layout. refresh() applies that again to the last area loaded.
 */
public final class AdManager {

    private static WeakReference<LinearLayout> lastLayout = new WeakReference<>(null);

    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
        lastLayout = new WeakReference<>(layout);
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
        LinearLayout layout = lastLayout.get();
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }
}
