package com.mivorio.dev230101.app216861;

/**
 * What a {@link TrackInfoLoader} found out about a track: a stream server's status or a file's
 * song title.
 */
public class TrackInfo {
    /**
     * Shared by every empty() caller, so its public fields must never be written. Results are
     * filled into a new TrackInfo instead.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance meaning "nothing found"; the screen compares it by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // Null becomes "", so getSongTitle() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
