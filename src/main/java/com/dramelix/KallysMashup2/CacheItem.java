package com.dramelix.KallysMashup2;

/**
 * One entry of the audio cache: where the downloaded file is, whether it may be used in place of
 * the remote track, and what is happening to it.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
