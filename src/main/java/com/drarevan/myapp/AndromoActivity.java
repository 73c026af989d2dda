/*
 * Base screen that subclasses fill in through abstract hooks. onCreate calls their setContentView,
 * then shows the action bar's Up arrow only when isParentReachable says so. The nested
 * ParentChecker compares a screen's parent class names with its own class. The final
 * retained-instance method passes its work to a hook, so subclasses can carry an object across a
 * configuration change.
 */
package com.drarevan.myapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

// The base of the app's screens: sets the layout, the title and the Up arrow.
public abstract class AndromoActivity extends Activity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass installs its layout before the action bar is fetched. A theme without an
        // action bar gives null, and the Up arrow step is skipped.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses override onRetainCustomNonConfigurationInstance instead. Its
        // default keeps nothing across the change.
        return onRetainCustomNonConfigurationInstance();
    }

    public static class ParentChecker {
        // Whether one of the screen's parents is another screen to go Up to
        public boolean isReachable(Activity activity, String theme) {
            String packagePrefix = activity.getPackageName() + ".";
            // The activity must be an AndromoActivity, or the cast throws ClassCastException. The
            // method returns true as soon as one listed parent differs from the activity's own
            // full class name. An empty list, or one naming only the activity itself, gives false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(packagePrefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
