package com.lorrerel.med_ghayti;

/** How the audio service plays a track; its ordinal is the PLAYER_TYPE extra. */
enum PlayerType {
    STREAM
}
