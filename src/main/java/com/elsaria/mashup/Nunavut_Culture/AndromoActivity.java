/*
 * Subclasses supply their layout and settings through the abstract hooks, and onCreate applies
 * them in a fixed order: content first, then the action bar (up arrow or hidden), then a posted
 * call to onDelayedAdLoad. The home item finishes the screen only when isParentReachable() allows
 * it. ParentChecker decides reachability by trying to load the parent class names a screen lists.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, uses the
 * framework action bar as the toolbar, and loads the ad once the screen is up.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar() is null when the theme has no action bar, and then neither setting
        // applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when a parent is reachable, which matches the check in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting to the decor view runs onDelayedAdLoad later on the main thread rather than
        // inside onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Empty here; a subclass overrides it to load its ad after onCreate has finished.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int navigationColor) {
    }

    /**
     * Passes only the menu to the framework; the inflater and addDefaultItems are not used at this
     * level.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever is below it in the task, instead of
        // starting the parent again; when no parent is reachable the item goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever a subclass returns from onRetainCustomNonConfigurationInstance is what survives
        // a configuration change; the default null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /** A parent is reachable when the screen names a parent class that the app holds. */
    public static class ParentChecker {
        /**
         * The cast means the activity must be an AndromoActivity or a ClassCastException is
         * thrown; style plays no part in the result.
         */
        public boolean check(Activity activity, String style) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            // The first name that loads ends the search with true; an empty array, or names that
            // all fail to load, give false.
            for (String name : names) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    /**
     * Gives the same answer as ParentChecker.check under another name.
     */
    public static class ThemeChecker extends ParentChecker {
        public boolean isTheme(Activity activity, String style) {
            return check(activity, style);
        }
    }
}
