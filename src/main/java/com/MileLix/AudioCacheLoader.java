package com.MileLix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers
 * it with AudioCacheService under that name, and only then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND and bad data gives ERROR. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String X = "com.MileLix.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(X + "FILENAME");
        File file = getFileStreamPath(name);
        // A missing file skips loading entirely; ERROR is only for a file that exists but can't be
        // read or parsed.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // The cache is registered before LOADED is sent, so a receiver of LOADED can
                // already fetch it by name.
                AudioCacheService.registerCache(name, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.MileLix.AudioCacheLoader.broadcast." + result);
        // An intent's categories must all be in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(X + "FILENAME", name);
        // MERGE_AND_DELETE is only passed back; this service does nothing with it.
        done.putExtra(X + "MERGE_AND_DELETE", intent.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
