package com.dorvavex.bstgwanja;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base class of the app's screens: sets the content view, makes the layout's toolbar the action bar
 * and hands the toolbar's colour to the screen.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // The Up arrow shows only when the subclass reports a parent it can return to.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is passed when there is no toolbar or its background is not a plain colour.
        int color = -1;
        // This runs in onPostCreate, after onCreate has set the content view and installed the
        // toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad has loaded late; the ads stand-in never does. */
    public void onDelayedAdLoad() {
    }

    /**
     * Final, so subclasses keep state across configuration changes through
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected void onToolbarSwatchReady(int color32, int mainColor32) {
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
     * Tells whether an activity has a parent to go up to.
     */
    public static class ReachabilityChecker {
        /**
         * True only when a class of getParentClassNamesArray() other than the activity's own is an
         * activity declared in the manifest.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // The activity's own class is skipped, so a screen listed among its own parents
                // does not count as reachable.
                if (className.equals(own)) {
                    continue;
                }
                try {
                    // This throws NameNotFoundException when the class is not an activity in the
                    // manifest. The first one found ends the search.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            // Also false when the parent array is empty.
            return false;
        }
    }
}
