package com.MileLix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's title, artist, album and year from its URL. */
public class HttpMetadataTask extends MetadataTask<String, AudioItem> {

    private final MetadataTask.Callbacks callbacks;

    public HttpMetadataTask(MetadataTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected AudioItem load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends the request without extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readItem(retriever);
        } finally {
            // Released in finally so the retriever is freed even when reading throws.
            retriever.release();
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
