// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the Android framework.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers intents to the receivers registered here, inside this process only. Receivers are
 * called on the main thread, whichever thread sends.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<ReceiverRecord> records = new ArrayList<>();

    /** One registration: a receiver with one of its filters. */
    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        volatile boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Returns the one instance for the context's application. */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LocalBroadcastManager.class) {
            // Unlike the support class, which keeps its first instance for the process, a new
            // application context gets a new instance.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new ReceiverRecord(filter, receiver));
        }
    }

    /** Removes every registration of the receiver; broadcasts not yet delivered skip it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                ReceiverRecord record = records.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    /**
     * Matches the intent against every registered filter, as the framework does (action, type,
     * data, categories), and posts the delivery to the main thread. Returns true when some
     * receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<ReceiverRecord> matches = new ArrayList<>();
        synchronized (records) {
            for (ReceiverRecord record : records) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(record);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matches) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
