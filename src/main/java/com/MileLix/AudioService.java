package com.MileLix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screen binds to it (action START or
 * PLAY) to read the state and set the playlist, and sends it the PLAY, PAUSE, STOP, PREV and NEXT
 * commands as started intents. Every change is reported through LocalBroadcastManager:
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED when a track starts, POSITION_CHANGED
 * on a seek, ERROR when a track can't be played. The playlist's playerState follows the state, so
 * the list can show the playing row.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State names go out as text in the STATE extra, so renaming a value changes what receivers
     * get.
     */
    public static enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.MileLix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MileLix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MileLix.audio.action.STOP";
    private static final String ACTION_PREV = "com.MileLix.audio.action.PREV";
    private static final String ACTION_NEXT = "com.MileLix.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.MileLix.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.MileLix.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MileLix.extra.PLAYLIST_LOAD_INTENT";
    /** The live offline cache; a downloaded remote file is played from there. */
    private static final String CACHE_KEY = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls; null when none runs. */
    private static volatile AudioService instance;

    /** The track PLAY starts when its intent names no valid track. The screen sets it to 0. */
    public int startIndex;

    /**
     * The manager's worker-thread calls are posted here, so loadPending, playlist and the player
     * are only touched on the main thread. The player is created on this thread, so its callbacks
     * arrive here too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The track of the player and its index in the playlist (-1 when none). */
    private AudioItem currentItem;
    private int currentIndex = -1;
    private boolean autoResume;
    /** A PLAY for a playlist this service did not hold, waiting for the manager to load it. */
    private boolean loadPending;
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager's worker thread reads this, so it is volatile.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops posted playlistLoaded work, which would otherwise start a new player on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if it is still this instance, so a newer service that has already started
        // stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every return is START_NOT_STICKY: a killed service is not restarted until a new command
        // arrives.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no track was named; play() then uses startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // The player type extra is not used: there is one player.
            if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
                // Sent after a download, possibly long after the screen has gone. If this
                // service no longer holds that playlist, the manager loads it first.
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (playlist == null || !ObjectUtils.equal(id, playlist.id)) {
                    requestPlaylist(id, index,
                            (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                    // Nothing plays yet; the asked track waits for playlistLoaded.
                    return START_NOT_STICKY;
                }
            }
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // An index of -1 from the playlist stops playback (see playOrStop).
                playOrStop(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it loaded from its
     * file. The service takes it when a PLAY is waiting for that playlist, and plays the asked
     * track.
     */
    public static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // This hands the playlist to the main thread; the pending fields are read and cleared only
        // there.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist with another id, or one arriving after the request was dropped, is
                // ignored.
                if (service.loadPending && ObjectUtils.equal(service.pendingPlaylistId, loaded.id)) {
                    service.loadPending = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist it has just expanded
     * (the un-expanded one; the expanded copy keeps its id). Expanding renumbers the tracks, since
     * each M3U list is replaced by its entries, so a waiting PLAY's index may now name another
     * track: the waiting PLAY for that playlist is dropped, and the screen hands the expanded
     * playlist to this service itself when PLAYLIST_EXPANDED reaches it.
     */
    public static void playlistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.loadPending && ObjectUtils.equal(service.pendingPlaylistId, expanded.id)) {
                    service.loadPending = false;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Sets the playlist to play from (null for none); the track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once, so its list can show the playing
            // row before the next change.
            playlist.playerState = state;
            // A new copy of the list (loaded or expanded) with no current track takes the one
            // that plays, so prev and next go on from it.
            if (state != PlaybackState.Stopped && playlist.getCurrentIndex() == -1
                    && AudioItem.isSame(playlist.getItem(currentIndex), currentItem)) {
                // Only the same track at the same index is carried over; a reordered copy keeps no
                // current track.
                playlist.setCurrentIndex(currentIndex);
            }
        }
    }

    /**
     * Recorded only: the screen turns auto-resume off before each command it sends, and this
     * service never resumes a track on its own.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The current track's title, else its URL; "" when there is no current track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return (currentItem.url != null) ? currentItem.url : "";
    }

    /** True once the track is ready: while it plays or is paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a live stream plays. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.source != null
                && currentItem.source.isLiveStream();
    }

    /** The track's length in milliseconds, or -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        int duration = player.getDuration();
        return (duration > 0) ? duration : -1;
    }

    /** The play position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // This relies on player being set whenever the state is Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track and broadcasts POSITION_CHANGED; does nothing otherwise. */
    public void seekTo(int millis) {
        if (!isPrepared()) {
            return;
        }
        player.seekTo(millis);
        Intent intent = new Intent("com.MileLix.broadcast.POSITION_CHANGED");
        intent.putExtra("com.MileLix.extra.SEEK_POSITION", millis);
        broadcast(intent);
    }

    /** The track that plays, is paused, or played last; null before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null)
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        playOrStop((playlist != null) ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("media error " + what + " (" + extra + ")");
        }
        // Handled: no completion follows.
        return true;
    }

    /**
     * Remembers the asked track and has the manager load the playlist (its LOAD intent, sent with
     * the PLAY); playlistLoaded then plays it. Without a load intent the request is dropped.
     */
    private void requestPlaylist(String id, int index, PendingIntent loadIntent) {
        if (loadIntent == null) {
            return;
        }
        // Only one request is kept, so a newer PLAY for an unloaded playlist replaces the waiting
        // one.
        loadPending = true;
        pendingPlaylistId = id;
        pendingIndex = index;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the request without playing or broadcasting.
            loadPending = false;
        }
    }

    /**
     * Plays the track at index, or at startIndex when index names no track. The paused track
     * resumes where it was; the track that is already playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // startIndex itself is not checked; the null check below returns with no change when
            // it names no track.
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Both the index and the track must match, because a replaced playlist can hold another
        // track at the same index.
        if (state != PlaybackState.Stopped && index == currentIndex && AudioItem.isSame(item, currentItem)) {
            // Marks the row again in case the playlist is a new copy.
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    /**
     * Opens the track at index in a new player and prepares it; onPrepared starts it. An asset
     * is read from the app's assets (under the playlist's folder when one is set), a downloaded
     * remote file from the cache, anything else from its URL.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // Only one MediaPlayer is held at a time; the old one is released before the next is made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // The track is recorded before opening it, so fail() can name it in the error message.
        currentIndex = index;
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor once setDataSource returns, so it
                    // is closed right away.
                    fd.close();
                }
            } else {
                player.setDataSource(getSourcePath(item));
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // On failure, no Preparing state and no TRACK_CHANGED are sent; fail() stops and sends
            // ERROR instead.
            fail(e.getMessage());
            return;
        }
        // Preparing is set after prepareAsync, but onPrepared can't overtake it: it is posted to
        // this thread's looper and runs only after this method returns.
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent("com.MileLix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.MileLix.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        broadcast(new Intent("com.MileLix.broadcast.TRACK_CHANGED"));
    }

    /** The downloaded file of a cacheable track when it is on disk, else the track's URL. */
    private String getSourcePath(AudioItem item) {
        if (item.isCacheable()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_KEY);
            // isDownloaded only checks the kept flag, so the file's existence is checked too. If
            // the file is missing, the URL is streamed.
            if (cache != null && cache.isDownloaded(item.url)) {
                String path = cache.getItemPath(item.url);
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return item.url;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // A pause while Preparing is ignored, and the track starts once it is prepared.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports why the current track can't be played. */
    private void fail(String reason) {
        String title = (currentItem != null) ? getNowPlayingText() : "";
        // stop() broadcasts Stopped first, so receivers see the stop before the ERROR.
        stop();
        Intent intent = new Intent("com.MileLix.broadcast.ERROR");
        intent.putExtra("com.MileLix.extra.ERROR_MESSAGE", "Unable to play \"" + title + "\""
                + ((reason != null && reason.length() > 0) ? ": " + reason : ""));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field means a late callback from the released player fails the mp !=
            // player checks.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.MileLix.broadcast.STATE_CHANGED");
        intent.putExtra("com.MileLix.extra.STATE", newState.name());
        // Always 0: there is one player.
        intent.putExtra("com.MileLix.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all be in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
