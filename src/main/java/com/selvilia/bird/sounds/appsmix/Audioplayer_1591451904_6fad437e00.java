package com.selvilia.bird.sounds.appsmix;

/**
 * The 1904 audio player screen: the screen AudioplayerActivity is, under the id its resources,
 * PlaylistManager and track-info listeners name.
 */
public class Audioplayer_1591451904_6fad437e00 extends AudioplayerActivity {
}
