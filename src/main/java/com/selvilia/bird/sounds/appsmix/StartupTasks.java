package com.selvilia.bird.sounds.appsmix;

/**
 * Work done once per process start, from AndromoApplication.onCreate.
 */
final class StartupTasks {

    private StartupTasks() {
    }

    /** Hands the foreground and background changes of the app on to the ad helper. */
    static void run() {
        AndromoApplication.foregroundListener = AndromoApplication::dispatchForeground;
    }
}
