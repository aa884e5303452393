package com.mivorio.dev230101.app216861;

/**
 * One track's entry in an AudioCacheMap. playable is the map's flag: the downloaded file is there.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file's name inside the cache directory; path is the same file's absolute path. */
    public String fileName = "";
    public String path = "";
    public boolean playable;
    /**
     * A new item starts as NONE, with progress 0 and playable false.
     */
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a new object on every call, so callers may change its fields.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
