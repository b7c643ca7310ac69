/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches LOAD to
 * loadPlaylist and SAVE to savePlaylist, which both drive a Playlist.PlaylistLoader. EXPAND builds
 * a Playlist.PlaylistExpander from string-array resources. Every stage is written through
 * setStatus into a private SharedPreferences file, so the static is… helpers can read it from any
 * context. EXPAND and SAVE read the static currentPlaylist, so a load broadcast or
 * setCurrentPlaylist must set it first.
 */
package com.MileLix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74327_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance while the process lives; broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null; // Only one at a time.
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so the main thread can mark an in-flight load cancelled from onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; it is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving because savePlaylist also stores its loader in this field. Only a
        // pending or running load is flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.loadStatus == Playlist.PlaylistLoader.LoadState.PENDING || loader.loadStatus == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.loadStatus = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && ((expander.expandStatus == Playlist.PlaylistExpander.ExpandState.PENDING || expander.expandStatus == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return "com.MileLix.Audio74327.PlaylistManager" + ".";
    }

    /**
     * A maximum age of 0 turns off the staleness test, because loadPlaylist applies that test only
     * when the age limit is positive.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.MileLix.Audio74327.PlaylistManager.action.LOAD", null, context, Audio74327_PlaylistManager.class);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.MileLix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Never treated as stale
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been persisted yet. Enum valueOf throws
     * IllegalArgumentException if the stored string matches no constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.MileLix.Audio74327.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for the three in-progress states; FRESH, STALE, SAVED, EXPANDED and every error or
     * cancelled state give false.
     */
    static boolean isRunning(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
    }

    public Audio74327_PlaylistManager() {
        super("Audio74327_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a job that is already
     * running instead of waiting behind it. The CANCEL intent is still passed to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.MileLix.Audio74327.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadStatus = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.MileLix.Audio74327.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.MileLix.PlaylistManager.extra.FILENAME");
                // The 86400000 ms (24 hour) default applies only when the extra is absent;
                // loadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra("com.MileLix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over a successful load: even a non-null playlist is then
                // reported as an error with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcastLoaded also makes this playlist the shared currentPlaylist, which a
                    // later EXPAND or SAVE depends on.
                    broadcastLoaded(playlist, filename);
                } else {
                    // NULL Playlist loaded
                    broadcastNotLoaded(filename);
                }
            } else if ("com.MileLix.Audio74327.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null, expandedPlaylist = null;
                // Expansion works on whatever playlist the last load or setCurrentPlaylist left;
                // with none, the outer else reports ERROR_EXPANDING with no ids.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.audioId;
                    // Every resource id defaults to 0 when its extra is missing, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra("com.MileLix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MileLix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.MileLix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.MileLix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MileLix.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save. A null filename passes this test because
                    // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.MileLix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    // Only expand if not cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.audioId);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.audioId, playlist.apiClientId);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its metadata from the source playlist; the
                                // four resource arrays supply the tracks.
                                expander.expansionApiKey = playlist.expansionApiKey;
                                expander.audioGenre = playlist.audioGenre;
                                expander.audioProgramName = playlist.audioProgramName;
                                expander.audioPlaylistUri = playlist.audioPlaylistUri;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the success branch, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast and
                        // currentPlaylist receive the expanded one.
                        AudioService.playlistExpanded(playlist);
                        broadcastExpanded(expandedPlaylist);
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, replacing EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename); // Will send broadcast
                        }
                    } else {
                        // NULL Playlist expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.MileLix.Audio74327.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.MileLix.PlaylistManager.extra.FILENAME"));
            } else if ("com.MileLix.Audio74327.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sends exactly one broadcast: saved on success, error on bad arguments or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist to write; onDestroy will not
        // cancel it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader == null) {
                return;
            }
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on every failure path, leaving the reason in status (ERROR_LOADING, STALE or
     * NOT_FOUND) for broadcastNotLoaded to forward.
     */
    private Playlist loadPlaylist(String filename, long m3uPlaylistMaxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so a file's age is measured from when loading began.
            long now = System.currentTimeMillis();
            // Load the playlist file and hang onto it for now
            loader.load(this, filename);
            // A cancelled load returns null with the status still LOADING; onHandleIntent then
            // sees isCancelled and reports the cancellation.
            if (loader.isCancelled() || loader.loadStatus == Playlist.PlaylistLoader.LoadState.FAILED) {
                if (loader.loadStatus == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } else {
                long fileAgeMillisecs = now - loader.playlistFileLastModified;
                // Example: a limit of 86400000 and a file modified 90000000 ms ago gives STALE. A
                // negative age, from a modification time ahead of the clock, is also STALE.
                if (m3uPlaylistMaxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > m3uPlaylistMaxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Playlist is fresh
                    playlist = new Playlist(loader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing file is reported as
            // NOT_FOUND and not as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra in broadcasts, and the persisted copy feeds readStatus
        // in other components.
        this.status = status;
        saveStatus("STATUS", status); // Persisted so it can be read by readStatus
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // With a null playlist, the broadcast carries no extras and currentPlaylist keeps its old
        // value.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.MileLix.PlaylistManager.extra.PLAYLIST_ID", playlist.audioId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra("com.MileLix.PlaylistManager.extra.PLAYLIST_ID", playlist.audioId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell apart a stale file, a missing file and a failed read.
        intent.putExtra("com.MileLix.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.MileLix.Audio74327.PlaylistManager.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Carries the status already set by the caller, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so setStatus must run before this method.
        intent.putExtra("com.MileLix.PlaylistManager.extra.STATUS", status.name());
        // Each id extra is added only when known, so receivers must allow either one to be
        // missing.
        if (filename != null) {
            intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.MileLix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.MileLix.Audio74327.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called after setStatus returns sees
                // the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE intent will use,
     * without loading a file.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio74327_PlaylistManager.currentPlaylist = currentPlaylist;
    }

}
