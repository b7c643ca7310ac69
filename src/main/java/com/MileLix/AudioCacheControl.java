package com.MileLix;

import android.app.PendingIntent;

/**
 * What the player screen uses of the offline cache. AudioCacheService implements it.
 */
public interface AudioCacheControl {
    /** Told when an item changes; file is the item's key (its URL). */
    interface StatusListener {
        /**
         * When set on an AudioCacheMap, this is called outside the map's lock, on the caller's
         * thread, which may be a background one.
         */
        void onStatusChanged(String file, CacheItem.DownloadState status);
    }

    boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoPlayListener);

    boolean downloadItem(String from);

    boolean deleteItem(String from);

    CacheItem getItem(String file);

    boolean isItemTracked(String item);

    String getItemPath(String item);

    void setItemStatus(String key, CacheItem.DownloadState state);

    void setItemPersistent(String key, boolean persistent);

    void setItemProgress(String key, int progress);
}
