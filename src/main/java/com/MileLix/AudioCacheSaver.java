package com.MileLix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the file of that
 * name in the app's files folder, in AudioCacheMap's format, then broadcasts SAVED, or ERROR when
 * no such cache is registered or the file can't be written. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String X = "com.MileLix.extra.";
    /** Not the downloads' notification id, so that stopping here leaves that one up. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's short jobs, on the channel AudioCacheService creates. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after.
        // Doing it here, before the intent is queued, covers every start.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true removes this service's notification. Its id differs from the downloads' id, so
        // theirs stays up.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(X + "FILENAME");
        // An unregistered name and a failed write both send ERROR, so receivers can't tell them
        // apart.
        AudioCacheMap cache = AudioCacheService.getCache(file);
        String result = "ERROR";
        if (cache != null) {
            try {
                // toText takes its snapshot under the map's lock; the file is then written without
                // holding it.
                AudioCacheMap.save(getFileStreamPath(file), cache.toText());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.MileLix.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(X + "FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
