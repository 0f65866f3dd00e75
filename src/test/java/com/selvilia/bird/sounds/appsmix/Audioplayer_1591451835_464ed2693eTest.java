package com.selvilia.bird.sounds.appsmix;

import java.util.List;

/** The 1835 screen: three songs of its own and a live stream. */
public class Audioplayer_1591451835_464ed2693eTest extends AudioScreenTest<Audioplayer_1591451835_464ed2693e> {

    @Override
    Class<Audioplayer_1591451835_464ed2693e> screenClass() {
        return Audioplayer_1591451835_464ed2693e.class;
    }

    @Override
    String title() {
        return "Songbirds";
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
