package com.selvilia.bird.sounds.appsmix;

/** The 2002 screen: a live stream and a podcast; its info shows the file name and the genre. */
public class Audioplayer_1591452002_4be5085dbeTest extends AudioScreenTest<Audioplayer_1591452002_4be5085dbe> {

    public Audioplayer_1591452002_4be5085dbeTest() {
        super(Audioplayer_1591452002_4be5085dbe.class, "Sea Birds", true);
    }

    @Override
    boolean showsFileName() {
        return true;
    }
}
