package com.dramelix.KallysMashup2;

/** Receives a track's tags; null when it has none. */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
