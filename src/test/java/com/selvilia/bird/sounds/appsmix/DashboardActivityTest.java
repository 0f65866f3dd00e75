/*
 * Checks the dashboard through Robolectric. The grid's adapter must hold one tile per entry of the
 * class-name array. Each tile's title must equal the title array's entry at the same index, and a
 * click on a tile must start the activity named there. A second test checks that the grid's span
 * count stays the same after the grid is removed from its parent and added back.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void listsEachScreenAndATapOpensIt() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // Only the class array sets the expected count; the title array is read by the same index
        // below, so it must be at least as long.
        assertEquals(classes.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < classes.length; i++) {
            // Scrolling, then measuring and laying out at 480 by 4000, binds a view holder to
            // position i; without a layout pass findViewHolderForAdapterPosition has nothing to
            // return for that position.
            grid.scrollToPosition(i);
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 4000);
            RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) tile.itemView.findViewById(R.id.dashboard_tile_title)).getText().toString());
            tile.itemView.performClick();
            // getNextStartedActivity takes the started intents in order, so each click's intent is
            // read before the next tile is clicked.
            assertEquals(classes[i], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A 900px grid against the 600px design width for 2 columns has 3, and keeps them when attached again. */
    @Test
    @Config(qualifiers = "w900dp")
    public void aWideGridKeepsItsColumnCountWhenAttachedAgain() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        // Idling the main looper runs the work posted during setup before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and reattaching runs the grid's attach path again; the span count must still
        // be 3 afterwards rather than going back to another value.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
