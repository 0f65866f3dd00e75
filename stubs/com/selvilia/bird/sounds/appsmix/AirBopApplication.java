package com.selvilia.bird.sounds.appsmix;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application class: no push registration, no network.
 * The app's own Application extends it as it extends the real one.
 */
public class AirBopApplication extends Application {
}
