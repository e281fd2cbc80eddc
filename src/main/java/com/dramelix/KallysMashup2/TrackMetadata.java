package com.dramelix.KallysMashup2;

/** A track's tags beside its title. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
