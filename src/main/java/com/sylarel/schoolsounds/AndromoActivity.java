/*
 * Base activity that subclasses configure through abstract hooks. onCreate calls the subclass's
 * setContentView, then shows the Up arrow when the toolbar is enabled and isParentReachable is
 * true. onPostCreate runs after the subclass's own onCreate and passes the theme's colorPrimary to
 * onToolbarSwatchReady. Pressing Up starts the parent screen with CLEAR_TOP and finishes this one;
 * NavigationHelper derives the parent's name from getParentClassNamesArray.
 */
package com.sylarel.schoolsounds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the action bar, offers Up to a parent screen,
 * and hands the toolbar colour to the subclass once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the class names that a screen lists as its parents.
     */
    public static class NavigationHelper {

        public boolean isReachable(final AndromoActivity activity, final String style) {
            // The style argument is not read, so reachability here means only that parentClassName
            // finds a candidate.
            return parentClassName(activity) != null;
        }

        /**
         * Full name of the first listed class other than the activity's own, or null.
         */
        String parentClassName(final AndromoActivity activity) {
            // Listed names are relative to the package, so "Main" becomes the package name plus
            // ".Main". The entry naming the activity's own class is skipped, so Up never restarts
            // the same screen.
            for (String name : activity.getParentClassNamesArray()) {
                String fullName = activity.getPackageName() + "." + name;
                if (!fullName.equals(activity.getClass().getName())) {
                    return fullName;
                }
            }
            return null;
        }
    }

    /**
     * The helper keeps no state, so one instance per activity is enough.
     */
    private final NavigationHelper parentNavigation = new NavigationHelper();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int statusBarColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the subclass's no-argument hook, not the framework overload. It runs before the
        // action bar is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs once the subclass's onCreate has finished, so its views exist.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes the menu that the subclass inflated; true shows it.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        // The inflater and flag are not read; the result is the framework's default answer for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up is handled here only when the subclass reports a reachable parent. Otherwise the item
        // goes on to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an existing parent instance and removes what is above it.
            // finish() drops this screen even when the parent was not in the stack.
            startActivity(new Intent().setClassName(this, parentNavigation.parentClassName(this))
                              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
