package com.selvilia.bird.sounds.appsmix;

/** The 1950 screen: three sounds of its own and a live stream. */
public class Audioplayer_1591451950_4f569826b4Test extends AudioScreenTest<Audioplayer_1591451950_4f569826b4> {

    public Audioplayer_1591451950_4f569826b4Test() {
        super(Audioplayer_1591451950_4f569826b4.class, "Meadow Birds", false);
    }
}
