package com.selvilia.bird.sounds.appsmix;

/** The 1975 screen: three sounds of its own and a live stream; its info shows the file name. */
public class Audioplayer_1591451975_63e7fc866dTest extends AudioScreenTest<Audioplayer_1591451975_63e7fc866d> {

    public Audioplayer_1591451975_63e7fc866dTest() {
        super(Audioplayer_1591451975_63e7fc866d.class, "Night Birds", false);
    }

    @Override
    boolean showsFileName() {
        return true;
    }
}
