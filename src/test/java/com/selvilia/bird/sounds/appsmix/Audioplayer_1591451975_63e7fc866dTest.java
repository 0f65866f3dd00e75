package com.selvilia.bird.sounds.appsmix;

import java.util.List;

/** The 1975 screen: three songs of its own and a live stream. */
public class Audioplayer_1591451975_63e7fc866dTest extends AudioScreenTest<Audioplayer_1591451975_63e7fc866d> {

    @Override
    Class<Audioplayer_1591451975_63e7fc866d> screenClass() {
        return Audioplayer_1591451975_63e7fc866d.class;
    }

    @Override
    String title() {
        return "Night Birds";
    }

    @Override
    List<String> tracks() {
        return List.of("Robin", "Blackbird", "Wren", "Dawn Chorus Radio");
    }

    @Override
    int playable() {
        return 0;
    }

    @Override
    int stream() {
        return 3;
    }

    @Override
    boolean expands() {
        return false;
    }

    @Override
    String sharedWhilePlaying() {
        return "Listening to Robin";
    }

    @Override
    String sharedForNext() {
        return "Listening to Blackbird";
    }

    @Override
    boolean showsFileName() {
        return true;
    }
}
