package com.MileLix;

/**
 * One entry of the offline cache: its download state, the name of its file in the cache
 * directory, whether that file is kept, and the playback progress the screen sets.
 */
public class CacheItem {
    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    /**
     * Shared by every untracked key. Its fields are mutable, so a write to it shows in every later
     * empty() result.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** True while the downloaded file is kept in the cache directory. */
    boolean persistent;
    DownloadState state = DownloadState.NONE;
    /** The item's file name inside the cache directory. */
    String fileName;
    /**
     * Playback progress as the screen sets it; nothing here bounds its range.
     */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The one shared item given for a key the cache does not track: state NONE, no file. */
    static CacheItem empty() {
        return EMPTY;
    }
}
