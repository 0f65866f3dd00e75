package com.selvilia.bird.sounds.appsmix;

/** The 2055 screen: a live stream and a podcast that expands into its episodes. */
public class Audioplayer_1591452055_c82c46e0caTest extends AudioScreenTest<Audioplayer_1591452055_c82c46e0ca> {

    public Audioplayer_1591452055_c82c46e0caTest() {
        super(Audioplayer_1591452055_c82c46e0ca.class, "Garden Birds", true);
    }
}
