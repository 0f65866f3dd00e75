package com.selvilia.bird.sounds.appsmix;

import java.util.List;

/** The 2002 screen: a live stream and a podcast that expands into its episodes. */
public class Audioplayer_1591452002_4be5085dbeTest extends AudioScreenTest<Audioplayer_1591452002_4be5085dbe> {

    @Override
    Class<Audioplayer_1591452002_4be5085dbe> screenClass() {
        return Audioplayer_1591452002_4be5085dbe.class;
    }

    @Override
    String title() {
        return "Sea Birds";
    }

    @Override
    List<String> tracks() {
        return List.of("Dawn Chorus Radio", "Song thrush", "Goldfinch");
    }

    @Override
    int playable() {
        return 1;
    }

    @Override
    int stream() {
        return 0;
    }

    @Override
    boolean expands() {
        return true;
    }

    @Override
    String sharedWhilePlaying() {
        return "Listening to Song thrush " + LocalServer.BASE + "/thrush.mp3";
    }

    @Override
    String sharedForNext() {
        return "Listening to Goldfinch (Garden Birds Podcast, Garden Club) " + LocalServer.BASE + "/goldfinch.mp3";
    }

    @Override
    boolean showsFileName() {
        return true;
    }
}
