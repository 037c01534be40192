/*
 * Looks up a screen title by its position in the string array activity_000_titles. A position
 * outside the array gives the app name instead.
 */
package com.sylarel.schoolsounds;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Title of the screen at index, or the app's name for an index outside the list.
     */
    public static String getTitle(final Context context, final int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Both ends are guarded, so an index of -1, or one equal to the array length, returns the
        // app name rather than throwing.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
