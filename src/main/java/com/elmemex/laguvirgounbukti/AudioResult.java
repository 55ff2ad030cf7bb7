/*
 * Plain holder for the listener counts, bitrate and song a live stream's status page reports;
 * currentSong is package-private, so only this package fills it in.
 */
package com.elmemex.laguvirgounbukti;

/**
 * A live stream's status as its server's status page tells it. empty() stands for no status; callers
 * compare with it by reference.
 */
public class AudioResult {

    /**
     * Shared by every caller, so its fields should stay at their defaults.
     */
    private static final AudioResult EMPTY = new AudioResult();

    /** 1 while the stream is on the air, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String currentSong = "";

    public static AudioResult empty() {
        return EMPTY;
    }

    /**
     * The song the stream plays, "" when the page names none.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
