package com.selvilia.bird.sounds.appsmix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: lays out the screen, puts up its toolbar with an up arrow back to
 * the dashboard when the dashboard lists it, hands the toolbar's colours on, starts the delayed ad
 * load, and logs the analytics names of the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MS = 1000;

    /** Up is reachable when the dashboard (activity 000) lists the screen among its classes. */
    public static class NavigationHelper {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    private final Handler handler = new Handler();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout, which holds the toolbar R.id.toolbar. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Log.i(TAG, "analytics: " + getActivityTypeForAnalytics() + " screen \"" + getActivityTitleForAnalytics() + "\"");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MS);
    }

    /** Once the screen is built, its toolbar's colours are handed to it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(this, android.R.attr.textColorPrimaryInverse));
        }
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screen's own menu is shown; handledByParent leaves the menu to the screen's parent. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handledByParent) {
        return !handledByParent;
    }

    /** Up returns to the dashboard the screen was opened from. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
