package com.selvilia.bird.sounds.appsmix;

/** The 1835 screen: three sounds of its own and a live stream. */
public class Audioplayer_1591451835_464ed2693eTest extends AudioScreenTest<Audioplayer_1591451835_464ed2693e> {

    public Audioplayer_1591451835_464ed2693eTest() {
        super(Audioplayer_1591451835_464ed2693e.class, "Songbirds", false);
    }
}
