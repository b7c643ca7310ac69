package com.MileLix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's title, artist, album and year through its AssetFileDescriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {

    private final MetadataTask.Callbacks callbacks;

    public AssetMetadataTask(MetadataTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected AudioItem load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // middle of a larger packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readItem(retriever);
        } finally {
            retriever.release();
            // The descriptor is closed here even when reading throws, so the caller must not use
            // it after load.
            fd.close();
        }
    }

    // The task has no Context, so the callbacks get null.
    @Override
    protected void deliverResult(AudioItem result) {
        callbacks.onResult(null, result);
    }

    @Override
    protected void deliverError(String message) {
        callbacks.onError(null, message);
    }
}
