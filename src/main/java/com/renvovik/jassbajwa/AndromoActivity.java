package com.renvovik.jassbajwa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets up NetworkState and calls the setContentView() hook, so
 * a subclass can find its views right after super.onCreate. The action bar shows the title and,
 * when isParentReachable(), an Up button that returns to the parent screen. Once the subclass's
 * onCreate has run, onToolbarSwatchReady reports the toolbar colours (colorPrimary and a readable
 * text colour on it).
 */
public abstract class AndromoActivity extends Activity {

    /** Says, once per screen class, whether the screen has a parent screen to go Up to. */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * True when one of activity.getParentClassNamesArray() names another activity of this app.
         * navigationStyle names the caller's Up style ("material"); the answer does not depend on it.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null)
                reachable = activity.getParentIntent() != null;
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (simple, or fully qualified) of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Whether the action bar is shown. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Receives the toolbar's background and text colours; -1 means none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        int text = -1;
        if (background != -1) {
            // 87% black on light backgrounds, 87% white on dark ones
            text = Color.luminance(background) > 0.5f ? 0xDE000000 : 0xDEFFFFFF;
        }
        onToolbarSwatchReady(background, text);
    }

    /** Sets the title shown in the action bar. */
    void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The base adds no entries of its own, so the flag changes nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** FragmentActivity's hook, wired to the framework's onRetainNonConfigurationInstance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** An intent for the first parent class that is an activity of this app other than this one. */
    private Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            if (name.indexOf('.') < 0)
                name = getPackageName() + "." + name;
            if (name.equals(getClass().getName()))
                continue;
            ComponentName component = new ComponentName(this, name);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
