package com.selvilia.bird.sounds.appsmix;

import android.content.Context;

/**
 * Layout and colour helpers shared by the screens.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** A wide layout is one of at least 600dp, where content keeps its design width. */
    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** The design width of the content in pixels. */
    public static int getLayoutWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.layout_width);
    }
}
