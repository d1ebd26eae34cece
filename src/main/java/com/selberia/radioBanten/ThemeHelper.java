/*
 * Static helpers that look up attributes in a context's theme, falling back to a given value when
 * the theme lacks one.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The resource id the attribute points at, or 0 when the theme doesn't set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a chain of references is followed to its end; a value that
        // ends as a literal rather than a resource leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, or the fallback when it has none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Resolved against the context's theme; with a one-element attribute array, index 0 is the
        // requested attribute.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The TypedArray goes back to the shared pool even when getColor throws.
            array.recycle();
        }
    }
}
