package com.MileLix;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status from /7.html at the stream's scheme, host and port.
 */
public class ShoutcastTask extends MetadataTask<String, ShoutcastMetadata> {

    /** Receives the stream status. The context may be null. */
    public interface Callbacks {
        void onError(Context context, String message);

        void onResult(Context context, ShoutcastMetadata metadata);
    }

    /**
     * Connect and each read have their own 5 s limit, so a slow server can take longer than 5 s in
     * total.
     */
    private static final int TIMEOUT_MILLISECS = 5000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final Callbacks callbacks;

    public ShoutcastTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected ShoutcastMetadata load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Shoutcast servers answer with the status page only to browsers; other clients get
            // the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // The exception leaves through finally, so the connection is still disconnected.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The page is a single short line; the cap stops a server that sends its stream instead.
            while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(body.toString("UTF-8"));
            if (metadata == null) {
                throw new IOException("Unreadable status page " + statusUrl);
            }
            return metadata;
        } finally {
            connection.disconnect();
        }
    }

    // The task has no Context, so the callbacks get null.
    @Override
    protected void deliverResult(ShoutcastMetadata result) {
        callbacks.onResult(null, result);
    }

    @Override
    protected void deliverError(String message) {
        callbacks.onError(null, message);
    }
}
