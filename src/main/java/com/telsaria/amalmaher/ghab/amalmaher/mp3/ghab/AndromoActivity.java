/*
 * Base activity for the app's screens. onCreate first lets the subclass set its layout, then
 * installs the layout's toolbar as the action bar when toolbars are enabled, and shows the Up
 * arrow only when getParentClass finds a parent. onPostCreate reports the toolbar colors and
 * schedules the ad hook on adHandler; onDestroy removes that post. Pressing Up starts the first
 * parent screen by class name and finishes this one. The subclass's abstract answers decide each
 * of these branches.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the content through the setContentView() hook, sets up
 * the toolbar with Up navigation to the parent screen, and calls the toolbar swatch and delayed
 * ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The delay before onDelayedAdLoad runs, in milliseconds. */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * The Handler is created with the looper of the thread that constructs the activity, so
     * adLoader runs on that thread. The Runnable is kept in a field because the same instance that
     * is posted must be passed to removeCallbacks.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells which theme family the app's screens use. They all use AppCompat's material themes.
     */
    public static class ThemeChecker {
        /**
         * The comparison ignores case, so "Material" and "MATERIAL" both pass. A null theme gives
         * false rather than throwing, because the constant is the receiver.
         */
        public boolean check(Context context, String theme) {
            return "material".equalsIgnoreCase(theme);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colors are known. -1 means no color: the screens here have no
     * swatch, so both are -1.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /** Called a moment after the screen is created, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the toolbar lookup because findViewById can find the toolbar only after
        // the layout has been set.
        setContentView();
        if (isToolbarEnabled()) {
            // A layout with no R.id.toolbar leaves the default action bar untouched.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // This uses the same parent check as onOptionsItemSelected, so the Up arrow
                // appears only when pressing it can go somewhere.
                if (actionBar != null && getParentClass() != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's whole onCreate has finished, so an override can use any
        // view the layout created.
        onToolbarSwatchReady(-1, -1);
        // With AD_LOAD_DELAY at 1000 ms, the ad hook runs about one second after onPostCreate,
        // unless onDestroy removes the post first.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // The post is removed before super.onDestroy, so a load that is still pending never
        // reaches a destroyed screen.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Finishes the screens' onCreateOptionsMenu; the menu is shown when this returns true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The superclass result is computed first and then OR'd with handled, so the menu shows if
        // either the base activity or the caller asks for it.
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow's item id. With no parent, the press falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClass();
            if (parent != null) {
                // The intent names the parent by class name. FLAG_ACTIVITY_CLEAR_TOP closes the
                // screens above an existing parent instance in the task instead of stacking a new
                // copy on them, and finish() also removes this screen.
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent screen's class name, or null when there is no reachable parent. */
    private String getParentClass() {
        // isParentReachable is checked first, so getParentClassNamesArray is never called when it
        // returns false.
        if (!isParentReachable()) {
            return null;
        }
        String[] parents = getParentClassNamesArray();
        // An empty array or an empty first name counts as no parent. Only the first entry is used:
        // {"a.B", "c.D"} gives "a.B".
        if (parents == null || parents.length == 0 || parents[0].length() == 0) {
            return null;
        }
        return parents[0];
    }
}
