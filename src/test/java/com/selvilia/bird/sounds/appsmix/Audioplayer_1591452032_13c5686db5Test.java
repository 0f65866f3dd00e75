package com.selvilia.bird.sounds.appsmix;

/** The 2032 screen: a live stream and a podcast that expands into its episodes. */
public class Audioplayer_1591452032_13c5686db5Test extends AudioScreenTest<Audioplayer_1591452032_13c5686db5> {

    public Audioplayer_1591452032_13c5686db5Test() {
        super(Audioplayer_1591452032_13c5686db5.class, "Water Birds", true);
    }
}
