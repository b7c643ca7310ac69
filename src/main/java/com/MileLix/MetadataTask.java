package com.MileLix;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks. The work runs in the background; its result or error is handed
 * to the subclass on the main thread in onPostExecute, which a cancelled task never reaches.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the metadata read from a file. The context may be null. */
    public interface Callbacks {
        void onError(Context context, String message);

        void onResult(Context context, AudioItem item);
    }

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread.
     */
    private String errorMessage;

    /** Reads the metadata for the first parameter; a thrown exception becomes the error. */
    protected abstract Result load(Params param) throws Exception;

    protected abstract void deliverResult(Result result);

    protected abstract void deliverError(String message);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            // Only the first parameter is read. With none, the index exception is caught below and
            // becomes the error.
            return load(params[0]);
        } catch (Exception e) {
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            // A load that returns null without throwing still goes to deliverResult, with null.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        // The message, not a null result, decides which callback runs.
        if (errorMessage == null) {
            deliverResult(result);
        } else {
            deliverError(errorMessage);
        }
    }

    /**
     * Copies title, artist, album and year from a retriever that has its data source set. A
     * missing value gives "", so a file without a title shows as untitled.
     */
    static AudioItem readItem(MediaMetadataRetriever retriever) {
        AudioItem item = new AudioItem();
        item.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed, so a value of only spaces also gives "".
        return (value != null) ? value.trim() : "";
    }
}
