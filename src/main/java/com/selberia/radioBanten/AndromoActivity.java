/*
 * Gives the app's screens one setup path: the subclass supplies its layout and answers the
 * abstract questions about toolbar, parents and analytics, and onCreate uses those answers to
 * install the toolbar. ParentLookup is one way to answer isParentReachable from
 * getParentClassNamesArray. Title, menu visibility, delayed ads and album-art colours pass through
 * small hooks that subclasses or callers invoke once the screen exists.
 */
package com.selberia.radioBanten;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), and when the toolbar
 * is enabled the layout's Toolbar becomes the support action bar, with an Up arrow when a parent
 * screen can be reached. The analytics hooks are only declared: no analytics service exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because until the layout is set the toolbar lookup
        // finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and the later hooks check for
            // that.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Falls back to the activity's own title when no support action bar was installed, for example
     * when isToolbarEnabled is false or the layout has no toolbar.
     */
    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu: the menu is shown when it has visible items, or
     * always with forceShow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean forceShow) {
        // Example: an empty menu returns false unless forceShow is true, and false keeps the menu
        // from being shown.
        return forceShow || menu.hasVisibleItems();
    }

    /**
     * Called once the screen is up, when ads may load without slowing the start.
     */
    public void onDelayedAdLoad() {
        // Delegates to the static AdManager.refresh. A subclass that overrides this without
        // calling super skips the refresh.
        AdManager.refresh();
    }

    /**
     * Called when the toolbar's colours are known; -1 means no album-art colour.
     */
    protected void onToolbarSwatchReady(int albumArtColor, int colorPrimary) {
        // With no toolbar, or with -1, the toolbar's background stays as it was.
        if (toolbar != null && albumArtColor != -1) {
            toolbar.setBackgroundColor(albumArtColor);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Finds a parent screen to go Up to among the activity classes the activity names.
     */
    public static class ParentLookup {

        /**
         * True when getParentClassNamesArray() names an activity class of this app other than the
         * activity itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // A null array means there are no parent names. An empty array also ends as false
            // after the loop.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            String packagePrefix = activity.getPackageName() + ".";
            for (String className : classNames) {
                String fullName = packagePrefix + className;
                // Skips the activity's own class, so a screen that names itself is not its own
                // parent.
                if (fullName.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Class.forName loads and initializes the class. Only subclasses of
                    // AndromoActivity count, so a name that resolves to some other class is passed
                    // over.
                    if (AndromoActivity.class.isAssignableFrom(Class.forName(fullName))) {
                        return true;
                    }
                } catch (ClassNotFoundException ex) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}
