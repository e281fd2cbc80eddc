package com.dramelix.KallysMashup2;

/**
 * A radio station's status, as its SHOUTCAST /7.html page gives it:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: 1 when the station is on the air, 0 when not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String songTitle;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance meaning "no stream details"; callers compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now on the air, or "". */
    public String getStreamTitle() {
        return songTitle;
    }
}
