package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

    /** The colour a theme attribute of the context's theme names, or 0 without one. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource a theme attribute of the context's theme names, or 0 without one. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme of a style resource, such as the toolbar's. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: the toolbar's title colour for a toolbar theme. */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the primary colour at half its opacity without one. */
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, (primaryColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24));
        values.recycle();
        return color;
    }
}
