/*
 * Base class that sets up each screen. In onCreate the subclass sets its layout, the toolbar
 * becomes the action bar with Up shown when a parent is reachable, and the ad hook is posted to
 * run on the main thread after onCreate returns. Up in onOptionsItemSelected goes back to the
 * first parent class the subclass lists that this build declares, clearing the screens above it.
 */
package com.mivorio.dev455392.app946063;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of every screen: the toolbar as action bar, Up to the parent screen and the ad hook. */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must install its layout here, before the toolbar lookup; a layout without
        // R.id.toolbar simply gets no action bar.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // Not null here, since setSupportActionBar was just given a toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // -1 means no swatch: the screen takes its colours from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the user has already left the screen, so a
                // finishing activity skips the ad hook.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShared) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up on every menu tap, not only Home; it is null when none of the listed parents
        // exists in this build.
        Class<?> parent = ParentChecker.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP goes back to the parent already on the back stack and drops the screens
            // above it, rather than stacking another copy; finish also removes this screen.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the screen that Up leads to among the class names the activity lists as its parents. */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Order matters: the first listed name that loads and is declared as an activity wins.
            // The names must be fully qualified, as Class.forName takes them.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A class that exists in the code but is not declared as an activity makes
                    // getActivityInfo throw NameNotFoundException, so it is skipped.
                    activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, parent), 0);
                    return parent;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not part of this build: try the next one.
                }
            }
            return null;
        }
    }
}
