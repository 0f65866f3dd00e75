package com.selvilia.bird.sounds.appsmix;

import android.text.format.DateUtils;

/** Track times for the player: milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        return DateUtils.formatElapsedTime(Math.max(millis, 0) / 1000);
    }
}
