/*
 * Resolves single theme attributes through obtainStyledAttributes, reading index 0 of a one-entry
 * array and recycling the TypedArray each time, and derives a dimmed colour from the theme's
 * disabledAlpha.
 */
package com.sylarel.schoolsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getThemeColor(final Context context, final int attrId) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
        // 0, fully transparent, when the theme does not set the attribute.
        int color = values.getColor(0, 0);
        // recycle hands the array back to the framework, so nothing may read values after it.
        values.recycle();
        return color;
    }

    /**
     * Resource id that a reference attribute names, or 0 when it is not set.
     */
    public static int getThemeResource(final Context context, final int attrId) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    public static Context getThemedContext(final Context context, final int themeId) {
        // Wraps the context with the given theme; the wrapped context's own theme is left as it
        // was.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(final Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for controls that are off.
     */
    public static int getTintColor(final Context context, final int color) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme has no disabledAlpha. Example: an opaque colour with
        // alpha 255 and disabledAlpha 0.5 gets round(127.5) = 128, with red, green and blue
        // unchanged.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
            Color.blue(color));
    }
}
