/*
 * STREAM is the only player type.
 */
package com.sylarel.schoolsounds;

/**
 * How the player plays the tracks.
 */
public enum PlayerType {
    STREAM
}
