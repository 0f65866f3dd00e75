/*
 * Shows a two-column grid with one tile for each entry of activity_000_classes, titled from the
 * same position in activity_000_titles. A tap on a tile opens the activity it names. Once the grid
 * is set up, the rate library may show its dialog.
 */
package com.selvilia.bird.sounds.appsmix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hotchemi.android.rate.AppRate;

/**
 * The launcher: a grid of the screens named in activity_000_classes; a tap opens the one picked.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // Both arrays are read by position. titles needs at least as many entries as classes, or
        // binding a tile throws ArrayIndexOutOfBoundsException.
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView grid = findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false);
                // An empty anonymous holder is enough, since each bind looks up its views again.
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView.findViewById(R.id.dashboard_tile_title)).setText(titles[position]);
                Glide.with(DashboardActivity.this).load(R.drawable.dashboard_tile)
                        .into((ImageView) holder.itemView.findViewById(R.id.dashboard_tile_image));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each entry must be a full class name of an activity in this app's
                        // package. An unknown name makes startActivity throw
                        // ActivityNotFoundException.
                        startActivity(new Intent().setClassName(DashboardActivity.this, classes[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The tile count follows classes alone.
                return classes.length;
            }
        });
        AppRate.showRateDialogIfMeetsConditions(this);
    }
}
