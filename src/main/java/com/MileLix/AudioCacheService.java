/*
 * Keeps one active AudioCacheMap of audio items, starts downloads through the FileDownloader
 * service, and has the map written and read by the AudioCacheSaver and AudioCacheLoader services.
 * Requests arrive as start intents in onStartCommand or as direct calls through the binder.
 * Replies come back as local broadcasts to the four inner receivers registered in onCreate, which
 * update item states in the map. Each state change goes through internalListener, which stamps
 * lastChangedTime and rebroadcasts it, and a save starts when that stamp is newer than the start
 * of the last confirmed save. The static caches registry is how startSaving hands a map to the
 * saver and how selectCache and mergeCache find a map by key, while activeDownloads and
 * pendingDownloads decide when the foreground notification is removed.
 */
package com.MileLix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry of maps by key, shared across instances. It is created on the first
     * registerCache call with a non-empty key and is null until then, so getCache returns null
     * before any registration.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    /**
     * Key of the cache file this service works on. Queued downloads carry it as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares replies against it to decide
     * whether they belong to the active map. Empty means no current key, and onStartCommand then
     * uses no fallback.
     */
    String currentKey = "";
    /**
     * When not null, this gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheControl.StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set on every item status change and after a completed load, and compared with lastSavedTime
     * by hasUnsavedChanges.
     */
    private long lastChangedTime;
    /**
     * Start time of the last save confirmed by a SAVED reply. It is zero until then, so any change
     * made before the first confirmed save counts as unsaved.
     */
    private long lastSavedTime;
    /** When the running save started; a SAVED reply makes it lastSavedTime. */
    private long savingStartTime;
    /**
     * Key of the save in flight. startSaving will not start a second save for the same key, and
     * the saver receiver only handles replies naming this key; any reply resets it to empty.
     */
    private String savingFile;
    /**
     * Key of the load in flight, used the same way by loadCache and the loader receiver. It is
     * reset to empty when a load for currentKey completes, is cancelled, fails or is not found.
     */
    private String loadingFile;
    /**
     * Key to load after the running save ends. Every saver reply loads it and clears it, and
     * loadCache also clears it when it starts that key.
     */
    private String pendingLoad = "";
    /**
     * Number of showForeground calls not yet matched by finishDownload. When it drops to zero, the
     * foreground notification is removed and a save is started if needed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader whose outcome has not yet arrived. The set is reset to null
     * when its last entry is removed, so isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to every map this service creates or adopts. It turns each delete outcome into a
     * DELETED broadcast or an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Active map, created with capacity 1024 and the delete callback. selectCache and mergeCache
     * replace it and onDestroy sets it to null, which is why the public accessors check it for
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);
    /**
     * Attached as the status listener of the active map. Updating lastChangedTime here is what
     * makes the next saveIfChanged or ONLY_IF_CHANGED save actually write the map.
     */
    private StatusListener internalListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.DownloadState status) {
            lastChangedTime = System.currentTimeMillis();
            //One or more items have changed state
            final Intent intent = new Intent();
            intent.setAction("com.MileLix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver has to turn it back with valueOf.
            intent.putExtra("com.MileLix.extra.STATUS", status.name());
            intent.putExtra("com.MileLix.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Same capacity as the one used in the field initializer, selectCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads and posts the notification under one fixed id, so
     * repeated calls update a single notification instead of adding more. Every call must later be
     * matched by exactly one finishDownload, or the notification stays up.
     */
    private void showForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Passes a download that finished for a different cache file to AudioCacheUpdater, so that
     * file's map can record it. All three strings must be non-empty or nothing is started. The
     * updater's SAVED, CANCELLED and ERROR replies go to AudioCacheUpdaterReceiver.
     */
    private void startSetDownloaded(final String fileName, final String fromUri, final String toPath, final Intent intent) {
        if (
                fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()
        ) {
            final Intent downloadActivity = new Intent("com.MileLix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, so
            // the three explicit puts below take precedence over any extras with the same names.
            if (intent != null) {
                downloadActivity.putExtras(intent.getExtras());
            }
            downloadActivity.putExtra("com.MileLix.extra.AUDIO_CACHE_FILENAME", fileName);
            downloadActivity.putExtra("com.MileLix.extra.KEY", fromUri);
            downloadActivity.putExtra("com.MileLix.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, downloadActivity);
        }
    }

    /**
     * A null or empty key is ignored. A null cache removes the key, so registerCache(key, null)
     * unregisters it.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the key, returning false when
     * it was never set. The key must not be null, because its length is read before anything else.
     */
    static boolean isMarkedNotFound(final Context context, final String key) {
        if (key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * The map is registered under the key before the saver is started, because the intent carries
     * only the filename and the saver has to look the map up by key. A second request for the key
     * already being saved is dropped. A request for a different key replaces savingFile, so any
     * reply for the earlier key is then ignored.
     */
    private void startSaving(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cache);
            intent.putExtra("com.MileLix.extra.FILENAME", key);
            savingFile = key;
            // Recorded before the service starts, so a change made while the save runs is newer
            // and keeps the map dirty.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCache(final String key) {
        if (key != null && key.length() > 0) {
            if (caches != null) {
                return caches.get(key);
            }
        }
        return null;
    }

    /**
     * Writes the flag read by isMarkedNotFound. apply commits to memory at once and writes to disk
     * in the background.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a loader result flagged MERGE_AND_DELETE. The map registered under file, which must
     * differ from currentKey, takes in the entries of the active map, becomes the active map and
     * is registered under currentKey. The file is then deleted, flagged as not found, and its key
     * removed from the registry. For example, with currentKey "a" and a load of "b", b's map
     * absorbs a's entries, is registered as "a", and "b" disappears. Returns true only when a map
     * was registered under file.
     */
    private boolean mergeCache(final String file) {
        if (file != null && file.length() > 0 && !file.equals(currentKey)) {
            final AudioCacheMap merge = getCache(file);
            if (merge != null) {
                if (merge != null) {
                    // The listeners are rebound so that state changes and deletes in the adopted
                    // map reach this service.
                    merge.deleteListener = deleteCallback;
                    merge.statusListener = internalListener;
                    if (merge != cache && cache != null) {
                        merge.mergeFrom(cache);
                    }
                    cache = merge;
                    registerCache(currentKey, cache);
                }
                // The merged cache file is no longer needed
                final File cacheFile = getFileStreamPath(file);
                final String name = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onResult(final boolean result) {
                        }
                    });
                    task.execute(name);
                }
                markNotFound(this, file);
                if (file != null && file.length() > 0) {
                    if (caches != null) {
                        caches.remove(file);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a save only when something changed since the start of the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long savestart = System.currentTimeMillis();
            startSaving(currentKey, cache);
        }
    }

    /**
     * Sent by queueDownload in place of a download when the item is already downloaded and its
     * file still exists.
     */
    private void broadcastAlreadyInCache(final String fromKey, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FROM_URI", fromKey);
        intent.putExtra("com.MileLix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a save that started at 900 and is confirmed sets lastSavedTime to 900. A change
     * stamped at 1000 during that save still leaves 1000 > 900, so this returns true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so progress updates only change the text and the progress bar. It
     * uses channel "audio_cache", which onCreate creates on API 26 and later. setOnlyAlertOnce
     * keeps repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets the field back to null when the last entry is removed, matching the lazy creation in
     * addPendingDownload.
     */
    private void removePendingDownload(final String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra call cannot push the count negative. At zero it starts a save
     * if anything changed and then removes the foreground notification, passing true.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * For example, "/music/a.mp3" becomes "a.mp3", "dir\x.mp3" becomes "x.mp3", and "a.mp3" is
     * returned unchanged. The backslash is only searched for when there is no slash, and null
     * gives "".
     */
    private static String getFileName(final String str) {
        if (str == null) {
            return "";
        }
        int pos = str.lastIndexOf('/');
        if (pos < 0) {
            pos = str.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return str.substring(pos + 1);
        }
        return str;
    }

    /**
     * ArraySet keeps one entry per URI, so queueing the same URI twice still needs only one
     * removal.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the active map under the given key, whether or not that key is currentKey.
     */
    final void saveCache(final String key) {
        startSaving(key, cache);
    }

    /**
     * This setter and the ones below forward to the active map and do nothing once onDestroy has
     * set it to null.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemState(final String key, final int oldState, final CacheItem.DownloadState newState) {
        if (cache != null) {
            cache.setState(key, oldState, newState);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.DownloadState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FROM_URI", key);
        intent.putExtra("com.MileLix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For a key with no registered map, a fresh empty map is registered at once and a load of that
     * file starts. The LOADED reply for currentKey calls this again with first set to true, and it
     * then adopts whatever map is registered under the key, merging the earlier active map into it
     * when the two differ. currentKey is assigned last in both branches.
     */
    final void selectCache(final String key, final boolean first) {
        AudioCacheMap acm = getCache(key);
        if (acm == null) {
            cache = new AudioCacheMap(1024, deleteCallback);
            cache.statusListener = internalListener;
            registerCache(key, cache);
            loadCache(key);
        } else {
            acm.deleteListener = deleteCallback;
            acm.statusListener = internalListener;
            if (first && cache != null && acm != cache) {
                acm.mergeFrom(cache);
            }
            cache = acm;
        }
        currentKey = key;
    }

    /**
     * A URI that is already pending returns true without touching the counter. Otherwise the
     * notification is shown first, adding one to activeDownloads. An existing downloaded file,
     * when overwrite is false, is reported as READY plus ALREADY_IN_CACHE. If storage is
     * available, the item is queued and the downloader started, and the URI is recorded as
     * pending. Returns false when there is no map, the URI is empty, or storage is unavailable.
     */
    public final boolean queueDownload(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent autoPlayListener) {
        boolean result = false;
        if (isPendingDownload(from)) {
            return true;
        }
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cache != null && from != null && from.length() > 0) {
            if (!overwrite && cache.isDownloaded(from)) {
                final String prevPath = cache.getItemPath(from);
                // The map may still list the item as downloaded after its file is gone. In that
                // case result stays false and the download is queued again.
                final File prevFile = new File(prevPath);
                if (prevFile.exists()) {
                    result = true;
                    cache.setStatus(from, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(from, prevPath);
                }
            }
            if (!result && StorageChecker.isAvailable()) {
                cache.setStatus(from, CacheItem.DownloadState.QUEUED);
                // mkdirs reports false when the directory already exists, so its result is not
                // checked.
                final File audioDir = new File(cache.getDirectory());
                audioDir.mkdirs();
                final String savePath = cache.getTempPath(from);
                // The temporary path is stored as the item path, which is why the next getItemPath
                // call yields it for TO_PATH.
                cache.setPath(from, savePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.MileLix.extra.FROM_URI", from);
                intent.putExtra("com.MileLix.extra.TO_PATH", cache.getItemPath(from));
                intent.putExtra("com.MileLix.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.MileLix.extra.AUTOPLAY", autoplay);
                // Replies from the downloader carry this key back, and FileDownloaderReceiver
                // compares it with currentKey.
                intent.putExtra("com.MileLix.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.MileLix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayListener != null) {
                    intent.putExtra("com.MileLix.extra.AUTOPLAY_INTENT", autoPlayListener);
                }
                // The downloader is always sent false here. The overwrite argument only decides
                // whether the existing-file check above is skipped.
                intent.putExtra("com.MileLix.extra.OVERWRITE", false);
                final ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.MileLix.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                addPendingDownload(from);
                result = true;
            }
        }
        // For example, a new URI that was queued stays pending, so the count remains 1 until a
        // DOWNLOADED, CANCELLED or ERROR reply. A cached hit or a refused request is not pending,
        // so the count returns to 0 here and the notification is removed.
        if (!isPendingDownload(from)) {
            finishDownload();
        }
        return result;
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * A request for the file that is already loading is dropped. loadingFile stays set until a
     * matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    final void loadCache(final String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.MileLix.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FROM_URI", key);
        intent.putExtra("com.MileLix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemPersistent(final String key, final boolean autoplay) {
        if (cache != null) {
            cache.setPersistent(key, autoplay);
        }
    }

    /**
     * FILE is empty and no ERROR_MESSAGE is attached, so receivers cannot tell which item failed.
     */
    final void broadcastGenericError() {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.MileLix.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(final String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Queues with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(final String from) {
        return queueDownload(from, false, false, null);
    }

    /**
     * Returns true as soon as a downloaded item is found and storage is available, before the file
     * is actually removed. The outcome arrives later as a DELETED or ERROR broadcast from the
     * background task's callback. A file that is already missing resets the item without any
     * broadcast, and an empty path returns true while doing nothing.
     */
    public final boolean deleteItem(final String from) {
        boolean result = false;
        if (cache != null) {
            if (from != null && from.length() > 0) {
                if (StorageChecker.isAvailable() && cache.isDownloaded(from)) {
                    result = true;
                    final String path = cache.getItemPath(from);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        final boolean exists = file.exists();
                        if (exists) {
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public final void onResult(final boolean result) {
                                    if (result) {
                                        // The item goes back to READY and stops being persistent
                                        // only after the file is gone, so a failed delete leaves
                                        // its state untouched.
                                        cache.setPersistent(from, false);
                                        cache.setStatus(from, CacheItem.DownloadState.READY);
                                        broadcastDeleted(from, path);
                                    } else {
                                        broadcastError(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setPersistent(from, false);
                            cache.setStatus(from, CacheItem.DownloadState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getItem(final String file) {
        if (cache != null) {
            return cache.getItem(file);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(final String item) {
        if (cache != null) {
            return cache.isTracked(item);
        }
        return false;
    }

    public final boolean isItemDownloaded(final String item) {
        if (cache != null) {
            return cache.isDownloaded(item);
        }
        return false;
    }

    public final String getItemPath(final String item) {
        if (cache != null) {
            return cache.getItemPath(item);
        }
        return "";
    }

    public final String getItemName(final String item) {
        if (cache != null) {
            return cache.getItemName(item);
        }
        return "";
    }

    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.MileLix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binders get the service itself through ServiceBinder, so bound clients call the same
        // methods that onStartCommand uses.
        return new ServiceBinder<>(this);
    }

    /**
     * The notification channel is created before any notification can be posted. Each receiver is
     * registered only when its field is still null, and registering the saver and loader receivers
     * resets savingFile and loadingFile from null to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            final String name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map already, so this only replaces a null map
        // or the EMPTY_CACHE sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(1024, deleteCallback);
        }
        cache.statusListener = internalListener;
        if (downloaderReceiver == null) {
            final IntentFilter downloadFilters = new IntentFilter("com.MileLix.FileDownloader.broadcast.DOWNLOADED");
            downloadFilters.addAction("com.MileLix.FileDownloader.broadcast.DOWNLOADING");
            downloadFilters.addAction("com.MileLix.FileDownloader.broadcast.PROGRESS");
            downloadFilters.addAction("com.MileLix.FileDownloader.broadcast.CANCELLED");
            downloadFilters.addAction("com.MileLix.FileDownloader.broadcast.ERROR");
            downloadFilters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilters);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saveFilters = new IntentFilter("com.MileLix.AudioCacheSaver.broadcast.SAVED");
            saveFilters.addAction("com.MileLix.AudioCacheSaver.broadcast.CANCELLED");
            saveFilters.addAction("com.MileLix.AudioCacheSaver.broadcast.ERROR");
            saveFilters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilters);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilters = new IntentFilter("com.MileLix.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.MileLix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.MileLix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.MileLix.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilters);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilters = new IntentFilter("com.MileLix.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.MileLix.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.MileLix.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilters);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no late reply can touch the map while it is being
     * detached. The save starts while cache is still set, and startSaving puts the map in the
     * static registry, where the saver can still reach it after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, which must be present because equals is called on it. START and
     * SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentKey when no FILENAME is given. START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.MileLix.AudioCache.action.START")) {
        } else if (action.equals("com.MileLix.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.MileLix.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            final boolean changedOnly = intent.getBooleanExtra("com.MileLix.extra.ONLY_IF_CHANGED", false);
            // For example, when ONLY_IF_CHANGED is true and nothing has changed since the last
            // confirmed save started, no save is started. When the flag is false, a save is always
            // requested.
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if (action.equals("com.MileLix.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.MileLix.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0) {
                key = currentKey;
            }
            loadCache(key);
        } else if (action.equals("com.MileLix.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.MileLix.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.MileLix.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.MileLix.extra.AUTOPLAY", false);
            final PendingIntent autoPlayListener = intent.getParcelableExtra("com.MileLix.extra.AUTOPLAY_INTENT");
            queueDownload(from, overwrite, autoplay, autoPlayListener);
        } else if (action.equals("com.MileLix.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
            deleteItem(from);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Handles downloader replies. processFile is true when the reply names currentKey. Otherwise
     * only URIs the active map tracks update local state, while a finished download for another
     * file is still passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String receivedFileName = intent.getStringExtra("com.MileLix.extra.AUDIO_CACHE_FILENAME");
            final boolean processFile = receivedFileName != null && receivedFileName.equals(currentKey);
            if ("com.MileLix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !(processFile || cache.isTracked(from))) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.MileLix.extra.TO_PATH");
                cache.setStatus(from, CacheItem.DownloadState.DOWNLOADING);
                // A download reported by the downloader is recorded as pending even if it was not
                // queued here, so its end reaches finishDownload, which stays clamped at zero.
                addPendingDownload(from);
                final Intent downloading = new Intent();
                downloading.setAction("com.MileLix.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.MileLix.extra.FROM_URI", from);
                downloading.putExtra("com.MileLix.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloading);
            }
            if ("com.MileLix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!processFile && !cache.isTracked(from)) {
                        //Fall through to setDownloaded call
                    } else {
                        final String toPath = intent.getStringExtra("com.MileLix.extra.TO_PATH");
                        cache.setPersistent(from, true);
                        cache.setStatus(from, CacheItem.DownloadState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.MileLix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoPlayListener = intent.getParcelableExtra("com.MileLix.extra.AUTOPLAY_INTENT");
                            if (autoPlayListener != null) {
                                try {
                                    autoPlayListener.send();
                                } catch (PendingIntent.CanceledException cancel) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload return false.
                        final boolean pendingDownload = processFile || isPendingDownload(from);
                        removePendingDownload(from);
                        broadcastDownloaded(from, toPath);
                        if (pendingDownload) {
                            finishDownload();
                        }
                    }
                    // The reply names another cache file, even if this map also tracks the URI, so
                    // the updater records it in that file's map.
                    if (!processFile) {
                        final String toPath = intent.getStringExtra("com.MileLix.extra.TO_PATH");
                        startSetDownloaded(receivedFileName, from, toPath, intent);
                    }
                }
            } else if ("com.MileLix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!processFile && !cache.isTracked(from)) {
                        return;
                    }
                    final long progressBytes = intent.getLongExtra("com.MileLix.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.MileLix.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.MileLix.extra.TO_PATH");
                    String display = "";
                    if (toPath != null) {
                        display = getFileName(toPath);
                    }
                    // The byte counts are cast to int for setProgress, which takes the maximum
                    // first and then the current value.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(display)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.MileLix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!processFile && !cache.isTracked(from)) {
                        return;
                    }
                    cache.setStatus(from, CacheItem.DownloadState.CANCELLED);
                    // Only a download counted as pending or belonging to this file releases a
                    // foreground slot, so an untracked cancel cannot lower the count.
                    if (processFile || isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            } else if ("com.MileLix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.MileLix.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!processFile && !cache.isTracked(from)) {
                        return;
                    }
                    cache.setStatus(from, CacheItem.DownloadState.ERROR);
                    final String message = intent.getStringExtra("com.MileLix.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction("com.MileLix.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent in the FILE extra. Without a message,
                        // the generic error with an empty FILE is sent instead.
                        error.putExtra("com.MileLix.extra.FILE", message);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastGenericError();
                    }
                    if (processFile || isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles only replies whose FILENAME equals savingFile. Every outcome clears savingFile and
     * then starts any pendingLoad, so a load waiting behind a save runs whether the save succeeds
     * or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.MileLix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only SAVED moves lastSavedTime. A cancelled or failed save leaves the cache
                    // dirty, so it is saved again later. A change made while the save ran is
                    // newer than its start, so it keeps the cache dirty too.
                    lastSavedTime = savingStartTime;
                    final Intent saved = new Intent();
                    saved.setAction("com.MileLix.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.MileLix.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    // loadCache clears pendingLoad itself when it starts that key. The assignment
                    // below also clears it when loadCache skipped the key because it was already
                    // loading.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.MileLix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.MileLix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies flagged MERGE_AND_DELETE go through mergeCache and do not
     * use loadingFile. Unflagged replies are checked against currentKey or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.MileLix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.MileLix.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(file)) {
                            // Marked as changed so the merged map is saved under currentKey at the
                            // next saveIfChanged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentKey)) {
                        selectCache(file, true);
                        if (file.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        // The earlier map's entries were merged in by selectCache, so the result
                        // is marked changed and will be saved.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.MileLix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.MileLix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (intent.getBooleanExtra("com.MileLix.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is only flagged, with no error broadcast, and
                    // loadingFile is left unchanged.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.MileLix.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.MileLix.extra.MERGE_AND_DELETE", false)) {
                final String file = intent.getStringExtra("com.MileLix.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file.
     * SAVED fires the autoplay intent when requested and broadcasts DOWNLOADED. Every outcome
     * releases the foreground slot only when the KEY is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.MileLix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.MileLix.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.MileLix.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.MileLix.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoPlayListener = intent.getParcelableExtra("com.MileLix.extra.AUTOPLAY_INTENT");
                        if (autoPlayListener != null) {
                            try {
                                autoPlayListener.send();
                            } catch (PendingIntent.CanceledException cancel) {
                            }
                        }
                    }
                    // The pending entry is removed before finishDownload, so a repeated reply for
                    // the same key cannot release a second slot.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.MileLix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MileLix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            } else if ("com.MileLix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MileLix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }
}
