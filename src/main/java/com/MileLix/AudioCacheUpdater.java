package com.MileLix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the live one (AUDIO_CACHE_FILENAME): the item KEY
 * becomes DOWNLOADED and kept, with its file at PATH, in the cache registered under that name, or
 * else in the one read from the file (a new one if there is none), and the cache is written back.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started
 * in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String X = "com.MileLix.extra.";
    /** Not the downloads' or the saver's notification id. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns with no broadcast at all.
        if (!"com.MileLix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra(X + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(X + "KEY");
        String path = intent.getStringExtra(X + "PATH");
        // This stays ERROR unless the save below succeeds. On failure only KEY is added, and PATH
        // and the autoplay extras are not.
        Intent done = new Intent("com.MileLix.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                // A registered cache is the live in-memory one, so its status listener is told of
                // the changes below.
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(1024, null);
            }
            // The path and kept flag are set before the state. A listener told DOWNLOADED
            // therefore finds the item complete, and the kept flag protects it from eviction.
            cache.setPath(key, path);
            cache.setPersistent(key, true);
            cache.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            AudioCacheMap.save(file, cache.toText());
            done.setAction("com.MileLix.AudioCacheUpdater.broadcast.SAVED");
            done.putExtra(X + "PATH", path);
            done.putExtra(X + "AUTOPLAY", intent.getBooleanExtra(X + "AUTOPLAY", false));
            // The cast picks the putExtra(String, Parcelable) overload for the generic
            // getParcelableExtra result.
            done.putExtra(X + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(X + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(X + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
