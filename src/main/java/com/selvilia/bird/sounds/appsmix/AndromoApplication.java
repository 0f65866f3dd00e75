/*
 * Keeps the application context and resources in static fields, which stay null until onCreate has
 * run, and counts started activities so that one static listener hears when the app as a whole
 * enters or leaves the foreground. Multidex is installed before onCreate. onCreate then registers
 * the activity counter, stores the statics, runs StartupTasks and AdLoader setup, and configures
 * the AppRate prompt. It also writes the install date and an incremented launch count into the
 * rate preferences file.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    /** Callback invoked when the application moves between foreground and background. */
    public interface AppForegroundListener {
        /**
         * Called when the application comes to the foreground or goes to the background.
         */
        void onForegroundChanged(boolean inForeground);
    }

    /**
     * This is a single static slot, so assigning it replaces any earlier listener; while it is
     * null, transitions are still counted but reported to nobody.
     */
    public static AppForegroundListener foregroundListener;
    private static Resources resources;
    private static Context appContext;
    // Number of started activities; used to detect foreground/background transitions
    public int activityCount = 0;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    /**
     * The background branch passes appContext, so it relies on onCreate having already stored it.
     */
    static void dispatchForeground(boolean foreground) {
        if (foreground) {
            AdvertisingHelper.onAppForeground();
        } else {
            AdvertisingHelper.onAppBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs here, before onCreate, so classes in secondary dex files can be loaded by the
        // code that onCreate starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: starting A moves the count from 0 to 1 and reports true, and starting B
                // on top moves it to 2 and reports nothing; stopping both moves it 2, 1, 0 and
                // reports false only at 0.
                activityCount++;
                if (activityCount == 1) {
                    if (foregroundListener != null)
                        AndromoApplication.foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                if (activityCount == 0) {
                    if (foregroundListener != null)
                        AndromoApplication.foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

        resources = getResources();
        appContext = getApplicationContext();

        StartupTasks.run();

        AdLoader.init(this);

        AppRate rate = AppRate.with(this);
        rate.setInstallDays(1);
        rate.setLaunchTimes(0);
        rate.setRemindInterval(1);
        rate.setMessage(R.string.rate_popup_text);
        // Store the install date if none has been recorded yet
        if (getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            // Example: on a first run the key is missing, reads as 0, and the current time in
            // milliseconds is written; later runs read a non-zero value and leave it.
            SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // The stored count is one more than the one read; for example, 4 gives 5. onCreate
        // runs once per process start.
        int launchTimes = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
