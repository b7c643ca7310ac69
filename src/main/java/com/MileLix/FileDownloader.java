package com.MileLix;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads one file at a time with an HTTP GET from FROM_URI to TO_PATH. The data goes to
 * TO_PATH + ".part" first, which is renamed to TO_PATH once complete, so a file at TO_PATH is
 * always whole. With OVERWRITE false, a file already at TO_PATH is kept and reported DOWNLOADED
 * without a request. Every broadcast carries the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). Action CANCEL stops the running download of
 * the same FROM_URI and AUDIO_CACHE_FILENAME queued before the cancel's TIMESTAMP, or drops it
 * while it waits; either way CANCELLED is sent and no partial file is left.
 */
public class FileDownloader extends IntentService {
    /**
     * Every extra name is this prefix plus the key, e.g. X + "TO_PATH"; senders must use the same
     * names.
     */
    private static final String X = "com.MileLix.extra.";
    private static final String CANCEL = "com.MileLix.FileDownloader.action.CANCEL";
    private static final int TIMEOUT_MILLISECS = 15000;
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /** One download request while it runs. */
    private static final class Job {
        final Intent request;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Job(Intent request) {
            this.request = request;
        }
    }

    /** Cancel requests, kept so that a download still waiting in the queue can be dropped. */
    private final List<Intent> cancels = Collections.synchronizedList(new ArrayList<Intent>());
    private volatile Job running;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel acts at once on the main thread. It is still queued, as a no-op, so that the
     * service stops only after the downloads queued before it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs behind the current download and would see the
        // cancel only after it ended.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Recorded before running is read, and onHandleIntent sets running before scanning
            // this list, so a download starting now sees the cancel one way or the other.
            cancels.add(intent);
            Job job = running;
            if (job != null && matches(intent, job.request)) {
                cancel(job);
            }
        }
        // Queued like any intent; onHandleIntent skips it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Job job = running;
        // Ends a read that is still blocked when the service is torn down.
        if (job != null) {
            cancel(job);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        Job job = new Job(intent);
        running = job;
        synchronized (cancels) {
            for (Intent cancel : cancels) {
                if (matches(cancel, intent)) {
                    job.cancelled = true;
                }
            }
        }
        try {
            download(job);
        } finally {
            // Cleared so a later cancel cannot act on a finished job.
            running = null;
        }
    }

    private void download(Job job) {
        String toPath = job.request.getStringExtra(X + "TO_PATH");
        File to = new File(toPath);
        // Cancelled while it waited in the queue: no request is made and no file is touched.
        if (job.cancelled) {
            send(broadcast(job, "CANCELLED"));
            return;
        }
        if (!job.request.getBooleanExtra(X + "OVERWRITE", false) && to.exists()) {
            send(broadcast(job, "DOWNLOADED"));
            return;
        }
        send(broadcast(job, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        String error;
        try {
            error = fetch(job, part);
        } catch (IOException e) {
            // Some IOExceptions carry no message; toString then still gives the exception's class.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Also disconnects when fetch returned early on a refused response.
            HttpURLConnection connection = job.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancel that stopped the read loop still returns null, so the cancelled flag is what
        // keeps a partial file from being renamed.
        if (!job.cancelled && error == null) {
            // Removes an existing file (the OVERWRITE case) so the part can take its name.
            to.delete();
            if (part.renameTo(to)) {
                send(broadcast(job, "DOWNLOADED"));
                return;
            }
            error = "Unable to save " + toPath;
        }
        // Reached on every path but success, a failed rename included, so no .part file is left.
        part.delete();
        if (job.cancelled) {
            send(broadcast(job, "CANCELLED"));
        } else {
            send(broadcast(job, "ERROR").putExtra(X + "ERROR_MESSAGE", error));
        }
    }

    /**
     * Writes the response body to part. Returns null when done, or the reason the response was
     * refused (an HTTP error, or a Content-Type in UNACCEPTABLE_MIME_TYPES).
     */
    private String fetch(Job job, File part) throws IOException {
        Intent request = job.request;
        HttpURLConnection connection = (HttpURLConnection)
                new URL(request.getStringExtra(X + "FROM_URI")).openConnection();
        job.connection = connection;
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        String accept = request.getStringExtra(X + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            return "HTTP " + code + " " + connection.getResponseMessage();
        }
        String type = connection.getContentType();
        List<String> badTypes = request.getStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES");
        if (type != null && badTypes != null) {
            // Parameters are dropped before comparing, e.g. "text/html; charset=utf-8" is compared
            // as "text/html".
            String mimeType = type.split(";")[0].trim();
            for (String badType : badTypes) {
                if (mimeType.equalsIgnoreCase(badType)) {
                    return "Unacceptable content type " + mimeType;
                }
            }
        }
        // -1 when the server gives no length, so TOTAL_BYTES may be -1.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk send a PROGRESS at once.
        long lastSent = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            int count;
            // A cancel during a blocked read ends it through disconnect, which throws; download
            // then still reports CANCELLED.
            while (!job.cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.uptimeMillis();
                if (now - lastSent >= PROGRESS_INTERVAL_MILLISECS) {
                    lastSent = now;
                    send(broadcast(job, "PROGRESS")
                            .putExtra(X + "PROGRESS_BYTES", done)
                            .putExtra(X + "TOTAL_BYTES", total));
                }
            }
        }
        return null;
    }

    /** Marks the job cancelled and closes its connection, which ends a blocked read. */
    private static void cancel(Job job) {
        job.cancelled = true;
        HttpURLConnection connection = job.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** A cancel matches a download of the same URI for the same cache, queued before it. */
    private static boolean matches(Intent cancel, Intent request) {
        // A request without TIMESTAMP reads as 0 and a cancel without one as Long.MAX_VALUE, so a
        // missing stamp never prevents a match.
        return ObjectUtils.equal(cancel.getStringExtra(X + "FROM_URI"), request.getStringExtra(X + "FROM_URI"))
                && ObjectUtils.equal(cancel.getStringExtra(X + "AUDIO_CACHE_FILENAME"),
                        request.getStringExtra(X + "AUDIO_CACHE_FILENAME"))
                && request.getLongExtra(X + "TIMESTAMP", 0) <= cancel.getLongExtra(X + "TIMESTAMP", Long.MAX_VALUE);
    }

    private static Intent broadcast(Job job, String what) {
        Intent intent = new Intent("com.MileLix.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras so receivers can tell which download the broadcast is about.
        intent.putExtras(job.request);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
