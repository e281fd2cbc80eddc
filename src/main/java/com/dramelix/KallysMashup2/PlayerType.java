package com.dramelix.KallysMashup2;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
