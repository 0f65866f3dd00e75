/*
 * Unbinds its adapter once it is detached from the window.
 */
package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With a null adapter and true, the existing item views are removed and recycled, so the
        // detached view stops holding the adapter and its views.
        swapAdapter(null, true);
    }
}
