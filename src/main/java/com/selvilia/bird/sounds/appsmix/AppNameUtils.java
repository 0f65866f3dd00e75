package com.selvilia.bird.sounds.appsmix;

import android.content.Context;

/** The app's name, as its manifest label gives it. */
public final class AppNameUtils {

    private AppNameUtils() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its label resource, or as the package manager gives it without one. */
    public static String getAppName(Context context, int appNameResId) {
        return appNameResId > 0 ? context.getString(appNameResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
