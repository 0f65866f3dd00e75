package com.selvilia.bird.sounds.appsmix;

/** How the player gets its tracks; its ordinal travels in the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
