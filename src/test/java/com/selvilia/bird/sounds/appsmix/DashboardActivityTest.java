package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void listsEachScreenAndATapOpensIt() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(classes.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < classes.length; i++) {
            grid.scrollToPosition(i);
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 4000);
            RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) tile.itemView.findViewById(R.id.dashboard_tile_title)).getText().toString());
            tile.itemView.performClick();
            assertEquals(classes[i], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
