/*
 * Base activity for the app's screens: onCreate sets the subclass's layout, then either hides the
 * action bar or shows it with an Up arrow when a parent screen can be found. Subclasses name
 * candidate parents through getParentClassNamesArray. ParentChecker.findParent checks each one
 * against the app's declared activities and returns the first it finds. Pressing Up starts that
 * parent with the screens above it cleared and finishes this screen. onToolbarSwatchReady and
 * onDelayedAdLoad do nothing here and are left for subclasses to override.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the subclass's content view, shows the toolbar with its
 * title, and navigates Up to the parent screen when that parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen named by getParentClassNamesArray among this app's activities.
     */
    public static class ParentChecker {

        /**
         * True when the activity names a parent that this app declares. The style name is the
         * navigation style the caller asks for; every parent here is reached the same way.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first name that the package manager resolves in this app's package, or null
         * when the activity is not an AndromoActivity, names no parents, or none of its names is
         * declared. Example: for {"x.Missing", "x.Home"} with only x.Home declared, the first
         * lookup throws and x.Home is returned.
         */
        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        activity.getPackageManager().getActivityInfo(
                                new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not one of this app's screens: try the next name.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in first, so the action bar settings below act on the window
        // as that layout leaves it.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow appears only when isParentReachable returns true, and
                // onOptionsItemSelected checks the same call.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The toolbar is ready once the subclass's onCreate has run; no swatch color is known, so
     * both colors are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the subclass's layout. */
    protected abstract void setContentView();

    /** The class names of the screens that Up may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        // The action bar, when shown, displays the activity title set here.
        setTitle(resId);
    }

    /**
     * Completes a subclass's menu. The flag asks for the app's shared menu items, of which there
     * are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // The inflater and the flag are ignored, and the result is the superclass's for the menu
        // alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; any other item, or Up without a
        // parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            Intent intent = new Intent().setClassName(this, parent);
            // With CLEAR_TOP, if the parent is already in the task, the screens above it are
            // removed; for example, with the stack Home, Detail, pressing Up from Detail returns
            // to that Home.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing keeps this screen out of the back stack even when the parent was not
            // already in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
