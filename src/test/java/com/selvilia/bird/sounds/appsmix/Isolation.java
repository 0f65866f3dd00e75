package com.selvilia.bird.sounds.appsmix;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * Statics that outlive a test in Robolectric's sandbox, cleared before each test as a new process
 * would have them: the local broadcast bus with the receivers of earlier tests' screens and
 * services, and the registry of cache maps.
 */
final class Isolation {

    private Isolation() {
    }

    static void reset() {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field value = type.getDeclaredField(field);
            value.setAccessible(true);
            value.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
