package com.selvilia.bird.sounds.appsmix;

/** The 1904 screen: a live stream and a podcast, looked up through AudioplayerActivity's listeners. */
public class Audioplayer_1591451904_6fad437e00Test extends AudioScreenTest<Audioplayer_1591451904_6fad437e00> {

    public Audioplayer_1591451904_6fad437e00Test() {
        super(Audioplayer_1591451904_6fad437e00.class, "Forest Birds", true);
    }
}
