/*
 * Checks the application's startup and foreground bookkeeping under Robolectric. The first case
 * covers the rating counters kept in "android_rate_pref_file". The second covers the foreground
 * listener, which should fire only when the started activities go from none to some and back.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void eachStartCountsOneLaunchAndKeepsTheFirstInstallDate() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0L);
        // Robolectric has already run onCreate once while creating the application, so the count
        // starts at 1.
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second onCreate stands for the next process start: the count rises and the install
        // date stays the same.
        app.onCreate();

        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
    }

    @Test
    public void onlyTheFirstStartAndTheLastStopChangeTheForeground() {
        final List<Boolean> changes = new ArrayList<>();
        // Replaces the listener that StartupTasks installs, so every foreground change is recorded
        // in order.
        AndromoApplication.foregroundListener = changes::add;
        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class).setup();
        ActivityController<DashboardActivity> second = Robolectric.buildActivity(DashboardActivity.class).setup();
        first.pause().stop();
        // With one activity still started, stopping the other must report no change.
        assertEquals(1, ((AndromoApplication) RuntimeEnvironment.getApplication()).activityCount);
        second.pause().stop();

        // One true from the first start and one false from the last stop, with nothing in between.
        assertEquals(List.of(true, false), changes);
    }
}
