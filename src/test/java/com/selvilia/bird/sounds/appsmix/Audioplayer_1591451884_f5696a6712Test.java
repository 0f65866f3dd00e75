package com.selvilia.bird.sounds.appsmix;

/** The 1884 screen: a live stream and a podcast; its share names the artist before the album. */
public class Audioplayer_1591451884_f5696a6712Test extends AudioScreenTest<Audioplayer_1591451884_f5696a6712> {

    public Audioplayer_1591451884_f5696a6712Test() {
        super(Audioplayer_1591451884_f5696a6712.class, "Woodland Birds", true);
    }

    @Override
    String sharedForNext() {
        return "Listening to Goldfinch (Garden Club, Garden Birds Podcast) " + LocalServer.BASE + "/goldfinch.mp3";
    }
}
