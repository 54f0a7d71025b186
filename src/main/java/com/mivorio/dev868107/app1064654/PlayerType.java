package com.mivorio.dev868107.app1064654;

/**
 * How the audio service plays remote tracks. The screens send its ordinal as PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
