package com.selvilia.bird.sounds.appsmix;

import java.util.List;

/** The 1950 screen: three songs of its own and a live stream. */
public class Audioplayer_1591451950_4f569826b4Test extends AudioScreenTest<Audioplayer_1591451950_4f569826b4> {

    @Override
    Class<Audioplayer_1591451950_4f569826b4> screenClass() {
        return Audioplayer_1591451950_4f569826b4.class;
    }

    @Override
    String title() {
        return "Meadow Birds";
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
}
