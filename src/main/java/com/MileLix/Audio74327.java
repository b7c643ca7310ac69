/*
 * Shows one playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio74327_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so every binding and receiver lives only
 * while the activity is visible. When the audio service connects, the activity and the service
 * settle on one shared Playlist instance, and the activity then reflects the service's state,
 * position and title broadcasts in the seek bar, time labels and play/pause buttons. Context-menu
 * actions set a track as a system sound through a chain of permission requests, manage downloads,
 * or show a track-info dialog whose data a background task fetches.
 */
package com.MileLix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio74327 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three "set as sound" actions. Each maps one-to-one to a
     * RingtoneManager type in requestStoragePermission and onRequestPermissionsResult. The code of
     * a request waiting on a permission is kept in pendingRequestCode until the result comes back.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * sound request that was waiting behind that screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean isFirstLaunch = true;
    /**
     * Kept static so isAdEnabled computes its answer at most once per process and every instance
     * of this activity reuses it.
     */
    private static AndromoActivity.CachedFlag sAdState = new AndromoActivity.CachedFlag();

    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate. It stays
     * -1 if no entry matches and is passed to ActivityNames.getTitle to build the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Together with pendingRequestType, describes the sound request that waits for a permission:
     * the request code here and the track index in pendingRequestType. Both go back to -1 when the
     * request completes, is declined or is cancelled, and onActivityResult resumes only when both
     * differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tints for the controls; 0xDF gives an alpha of 223 out of 255, about 87% opaque white.
     * applyThemeColors replaces both with theme colours during onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind still in progress is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private String trackTitleText;
    /**
     * Toggled on each tick of the blink runnable to alternate the current-time label between
     * visible and hidden while playback is paused.
     */
    private boolean indicatorVisible = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Created anew each time the cache service connects and cancelled in onStop. It reads this
     * activity's fields from a background thread.
     */
    private CacheSyncTask syncTask;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * on the UI thread. Track-info callbacks that may arrive on other threads use it to touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once, either when the service connects or when showPlaylist runs with the service available,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MileLix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MileLix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. Every broadcast is dropped unless
     * the service is playing a playlist with the same content as this activity's, so playback of
     * another playlist does not overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.MileLix.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateText = intent.getStringExtra("com.MileLix.extra.STATE");
                intent.getIntExtra("com.MileLix.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws and aborts this broadcast.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(playerStateText);
                switch (currentState) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it may need to be looked up again
                        // here before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop clears the title, unless the title already shows the no-track
                        // placeholder, which is left in place.
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the title of the item being prepared and the pause
                        // button right away, with progress and time reset to zero until playback
                        // starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackControls sets the bar's maximum to the new duration and
                        // restarts the once-a-second position polling.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track is shown by blinking the current-time label.
                        startBlink();
                        break;
                }
                // Redraws every row so any row that depends on the playback state matches the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MileLix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight to the seek bar and to TimeFormatter, so it uses
                    // the same units as the duration set as the bar's maximum.
                    int pos = intent.getIntExtra("com.MileLix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.MileLix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.MileLix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text that arrives while
                // the service is stopped and a real title is shown becomes "", which matches the
                // Stopped branch that clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.MileLix.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast with no message leaves the title
                // as it was.
                String msg = intent.getStringExtra("com.MileLix.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Runs when the audio service binds. It takes the service from the binder, refreshes the
     * controls, settles which Playlist instance both sides share, and then fires any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds the service through a reference that get() can return null from;
            // each step below checks audioService before it uses it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            // Restores the blinking for a track that was already paused before this activity
            // bound.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Three outcomes: a service with no playlist receives this activity's; a service
            // holding an equal playlist keeps its own instance and the activity and adapter switch
            // to it; a service playing a different playlist is left alone and the activity keeps
            // its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The activity hasn't set its playlist into the audio service yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service holds an equivalent playlist; use its instance
                    // (which might have been shuffled) instead of the activity's.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        PlaylistAdapter pa = (PlaylistAdapter) a;
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent takes precedence over autoPlayPending,
                // which starts from track 0. Each flag is cleared after use so the autoplay
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the stored modes, so they are refreshed whether or not a
            // playlist was reconciled above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. bindRequested stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It switches the service to the shared cache file, starts
     * a loader for this activity's own cache file when that one is still pending, and then starts
     * a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            String newCacheFileName = "audio_cache.dat";
            if (newCacheFileName != null && newCacheFileName.length() > 0) {
                // When the service already holds a cache under another key, that cache is
                // registered and saved under its old key before the switch, so its entries are
                // written out first. With no cache loaded yet, the new file is simply selected.
                if (audioCacheService.cache != null) {
                    if (!newCacheFileName.equals(audioCacheService.currentKey)) {
                        String oldCacheFileName = audioCacheService.currentKey;
                        if (oldCacheFileName == null || oldCacheFileName.length() <= 0) {
                            audioCacheService.selectCache(newCacheFileName, true);
                        } else {
                            AudioCacheService.registerCache(oldCacheFileName, audioCacheService.cache);
                            audioCacheService.saveCache(oldCacheFileName);
                            audioCacheService.selectCache(newCacheFileName, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(newCacheFileName, false);
                }
            }
            // This activity's own cache file is handed to AudioCacheLoader with the
            // merge-and-delete extra, unless the cache service has marked that file as not found
            // or already uses it as its current cache.
            String cacheFileName = "Audio74327_cache.dat";
            if (cacheFileName != null &&
                    cacheFileName.length() > 0 &&
                    !AudioCacheService.isMarkedNotFound(audioCacheService, cacheFileName) &&
                    !cacheFileName.equals(audioCacheService.currentKey)) {
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.MileLix.extra.FILENAME", cacheFileName);
                loaderIntent.putExtra("com.MileLix.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }
            // The task gets this activity through a field instead of an inner-class reference; the
            // task is cancelled in onStop.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio74327.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingAction = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheControl pendingAction;
    /**
     * On each tick the label is first set from indicatorVisible and the flag is then flipped.
     * Starting from false, the first tick hides the label and the second shows it again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service once a second for the position and reschedules itself only while the
     * service reports that it is playing, so polling ends after a pause or stop. A position of -1
     * is passed to the bar, which clamps it to its minimum, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            String timeText;
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeText = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. When no service is bound or
     * the service plays another playlist, every control is reset to idle; otherwise the bar's
     * maximum, title, both times and the buttons are filled in from the service.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        } else if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The rows are redrawn as well, so they also drop any playback marks while the screen
            // shows the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when none is set or it shows the placeholder, so text
            // already set by a broadcast, such as an error message, is kept.
            if (trackTitleView == null ||
                    trackTitleText == null ||
                    trackTitleText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            String timeText;
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeText = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            timeText = "0:00";
            // A duration of -1 is shown as 0:00 for the total time.
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            setTotalTimeText(timeText);
            // Polling starts only while playing, so a paused or stopped track keeps a still bar.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the old one on every refresh. A drag seeks the service only
        // while it plays this playlist, but the current-time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws; a soundType
     * of 7, for example, gives "Invalid type: 7".
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameId);
    }
    /**
     * True when the device reports a phone type; a missing TelephonyManager also counts as true.
     * It decides whether the ringtone option is offered and whether setAsSound may set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a writable mount counts here, unlike CacheSyncTask, which also accepts read-only media
     * when it checks files that already exist.
     */
    private static boolean isExternalStorageMounted() {
        String s = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(s));
    }

    // Stops blinking the current time and leaves it visible.
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after the helper's interval, and only when the helper is not already
     * running, so repeated Paused broadcasts do not stack extra runnables.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    /**
     * Compares playlists by content through isSameAs, not by identity; it is false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Resolves the file through the cache service's item path; it is false for a null or empty
     * name or while the cache service is not bound.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The time and title views are looked up lazily and cached; when a view is missing, the text
     * is not shown anywhere.
     */
    private void setTotalTimeText(String text){
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text){
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when no view exists, so it is still saved as "StatusText" in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator, and stores the
     * mode under "REPEAT_MODE", where getRepeatMode reads it back first. commit writes
     * synchronously; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it. SHUFFLE only tints the current icon with the active
     * colour. An unexpected mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
     * is tinted with the inactive colour and the other two with the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist and reshuffles both for
     * SHUFFLE. The service copies this playlist's order when it has no items or the same item
     * count, and reshuffles itself otherwise. For example, a 5-entry order is copied to a 5-item
     * service playlist, while a 4-item service playlist shuffles on its own. The mode is stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null && playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0) {
                        copied = true;
                    } else if (playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        copied = true;
                    }
                    if (copied) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of a visible one instead of queueing
     * another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Stores the request first, so every later step can find it. With the storage permission
     * already granted it runs setAsSound at once and clears the request. Otherwise it shows a
     * rationale dialog when the platform asks for one, or goes straight to the system prompt,
     * whose answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it:
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is passed on, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio74327.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    /**
     * Opens this app's write-settings page after the user confirms. The result arrives in
     * onActivityResult as REQUEST_CODE_WRITE_SETTINGS and continues with the storage permission.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI aims the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.MileLix"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the "which" argument; the cancel
     * listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveAndNegativeButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Show a confirmation dialog with the given message:
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAndNegativeButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveAndNegativeButtonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets the sound for the track stored in pendingRequestType once the first permission is
     * granted. The pending request is cleared afterwards for every request code, including codes
     * that are handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * The pause button shows only when pause is asked for and the service plays this playlist; in
     * every other case the play button shows. Either way exactly one of the two is visible when
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index gives an item, the item
     * is not a live stream, and, for a ringtone, the device has telephony. The first failure shows
     * a long toast and stops. When all pass, SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean error = false;
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                error = true;
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (!error) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    error = true;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                if (!error) {
                    // A live stream can't be used as a sound.
                    if (item.source.isLiveStream()) {
                        error = true;
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                if (!error) {
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        error = true;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                if (!error) {
                    // Start the service that sets the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MileLix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MileLix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MileLix.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Marks the index as current on the playlist before anything else, so the list shows the
     * selection even when the service is missing. The item is taken from the adapter; with no item
     * or no service nothing is played. Otherwise the service receives this playlist and a play
     * intent for the index, and the activity binds with that intent if it is not bound yet, or
     * refreshes the controls if it is.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        // Ensure that the audio service receives the current playlist object
        // (which is shared among activities belonging to this module).
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.MileLix.extra.TRACK_INDEX", index);
        startService(intent);
        // Forget the cached title view so that it is looked up again.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackControls();
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * saved scroll position. A pending autoplay fires only when the service is stopped, or is
     * paused on a different playlist, because && binds tighter than ||; a track paused in this
     * same playlist is not restarted.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, autoplay from track 0 happens only while
                // autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            // The autoplay flags are cleared whether or not a track was started, so each request
            // is used at most once.
            autoPlayPending = false;
        }
    }

    // Aligns the given playlist with the one held by the audio service and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                // The activity's current playlist counts as the same as the service's when it is
                // the same object or when all ten compared fields are equal; only a mismatch leads
                // to the current-index handling below.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.label, current.label)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.options, current.options)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the service plays a playlist with other content, this returns early and
                    // the new playlist is not handed to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist, by item and then by URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(k).url)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so saveListPosition can store it with the list
                // position.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean autoPlayPending;
    private boolean configurationChanging;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is loaded again into the content ad area after the base class has refreshed
        // its own ads.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.load(this, contentLayout);
    }

    @Override
    public final String[] getActivityClassNames() {
        // The same class-name array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio74327_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // The result is true exactly when AdProvider.find returns a provider; it is computed on
        // the first call and cached in the shared static flag.
        AndromoActivity.CachedFlag state = sAdState;
        if (!state.initialized) {
            state.value = !"none".equals("none") || AdProvider.find(this) != null;
            state.initialized = true;
        }
        return state.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces this
     * activity's, with the stored shuffle and repeat modes forced onto it. A failed load falls
     * back to expanding the playlist from resources, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held no playlist or the old one; only then does the service also take the new
                // object.
                boolean replace = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                Playlist.ShuffleMode nextShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio74327_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back through the manager after the stored modes
                    // have been applied to it.
                    savePlaylist();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and the paused blinking, since the service may
                    // already be playing an entry of the freshly loaded playlist.
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as the loaded case, except that no save is started here;
                // the expand request itself asks the manager to save after expanding.
                boolean replace = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                Playlist.ShuffleMode nextShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio74327_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.MileLix.Audio74327.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
                // anything; any other status is ignored.
                String statusName = intent.getStringExtra("com.MileLix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes this playlist through the manager's static setter before starting the save action
     * for "Audio74327_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MileLix.Audio74327.PlaylistManager.action.SAVE",
                null, this, Audio74327_PlaylistManager.class);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", "Audio74327_playlist.json");
        Audio74327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age is passed to the manager in milliseconds; callers use 86,400,000 (24 × 60 ×
     * 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.MileLix.Audio74327.PlaylistManager.action.LOAD",
                null, this, Audio74327_PlaylistManager.class);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", "Audio74327_playlist.json");
        intent.putExtra("com.MileLix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty automatic playlist with this activity's id, stored modes and owner class,
     * publishes it as current, and asks the manager to fill it from four resource arrays and save
     * the result. The refresh indicator runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MileLix.Audio74327.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio74327_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio74327/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.defaultShuffleMode = getShuffleMode();
        builder.defaultRepeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio74327_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74327_track_files);
        intent.putExtra("com.MileLix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74327_track_titles);
        intent.putExtra("com.MileLix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74327_track_descriptions);
        intent.putExtra("com.MileLix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74327_track_types);
        intent.putExtra("com.MileLix.PlaylistManager.extra.FILENAME", "Audio74327_playlist.json");
        intent.putExtra("com.MileLix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio74327_activity_title);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes its action (6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm, 4 share), and the item id carries the track index that
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony, which matches the
        // check in setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * When the menu item does not exist yet, progressWhenReady records the request, and
     * onCreateOptionsMenu starts the indicator once the item is created.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the track index; an id of -1 goes to the superclass. Groups name the
        // action, and only the pause, stop and unbound-delete cases leave an intent to start after
        // the switch.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1: // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // With settings already writable, the flow goes straight to the storage
                // permission; otherwise the write-settings screen comes first and its result
                // continues the chain in onActivityResult.
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                }
                break;
            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 4: // Share Info
                if (!contextShareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String text = getListeningText(item);
                        if (text.length() == 0) {
                            // With empty text, the share falls back to a listening line built from
                            // this activity's title.
                            text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                        }
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The item is stored before the dialog is shown, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download if necessary, then play
                downloadAndPlay(index);
                break;
            case 12: // Download only
                downloadOnly(index);
                break;
            case 13: // Cancel download
                cancelDownload(index);
                break;
            case 14:
            case 15: // Play
                playTrack(index);
                getEventName();
                getString(R.string.Audio74327_activity_title);
                break;
            case 16: { // Pause
                // Pause and stop go to the service only when it plays this playlist and the index
                // is selectable in it; otherwise the action is ignored.
                boolean canPause = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        canPause = playlist.isSelectable(index);
                    }
                }
                if (!canPause) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                break;
            }
            case 17: // Stop
            {
                boolean canStop = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        canStop = playlist.isSelectable(index);
                    }
                }
                if (!canStop) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                break;
            }
            case 18: { // Reset to Beginning
                // When this playlist is playing and the index is selectable, the service seeks to
                // 0 as well; in both cases the cache service's stored progress for the URL is
                // reset to 0 and the rows are redrawn. Without a bound cache service and without
                // that playback, nothing changes.
                boolean needsUpdate = false;
                boolean canStop = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        canStop = playlist.isSelectable(index);
                    }
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        needsUpdate = true;
                    }
                }
                if (!needsUpdate) {
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 19: { // Delete the downloaded file
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                if (item == null) {
                    break;
                }
                // When the cache service is not bound, the delete is sent as a DELETE intent with
                // the item's URL; when it is bound, the delete is called directly.
                if (audioCacheService == null) {
                    intent = new Intent("com.MileLix.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MileLix.extra.FROM_URI", item.url);
                } else {
                    audioCacheService.deleteItem(item.url);
                }
                break;
            }
            default: return super.onContextItemSelected(menuItem);
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Builds the share text from the item. A title with album "A" and year "1999" but no artist
     * gives "Song (A, 1999)"; a title alone gives just the title; showUrl appends the URL after a
     * space. Without a title, the URL alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.showUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Tell the audio cache service to download this item.
    private void downloadOnly(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Items that cannot be cached, or that are live streams, are never downloaded.
        if (item == null ||
                !item.isCacheable() ||
                item.source.isLiveStream()) {
            return;
        }
        // When unbound, the cache service is started with a DOWNLOAD intent whose autoplay extra
        // is false; when bound, the download is requested directly.
        if (audioCacheService == null) {
            Intent intent = new Intent("com.MileLix.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.MileLix.extra.FROM_URI", item.url);
            intent.putExtra("com.MileLix.extra.AUTOPLAY", false);
            startService(intent);
        } else {
            audioCacheService.downloadItem(item.url);
        }
    }

    // Tell the file downloader to cancel a queued or running download.
    private void cancelDownload(int index) {
        if (playlist == null || audioCacheService == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        String url = item.url;
        // Only downloads that are queued or running are cancelled. The cancel intent carries a
        // timestamp and the current cache key and is started through the cache service's context.
        if (audioCacheService.cache == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.DownloadState downloadState = audioCacheService.cache.getDownloadState(url);
        if (downloadState != CacheItem.DownloadState.QUEUED
                && downloadState != CacheItem.DownloadState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.MileLix.FileDownloader.action.CANCEL",
                null, audioCacheService.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.MileLix.extra.FROM_URI", url);
        intent.putExtra("com.MileLix.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.MileLix.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentKey);
        audioCacheService.startService(intent);
    }

    // Tell the audio cache service to play the item,
    // provided that a download can be done if necessary.
    private void downloadAndPlay(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null ||
                !item.isCacheable() ||
                item.source.isLiveStream()) {
            return;
        }
        // Builds a play PendingIntent for the item's index, playlist id, manager prefix and title,
        // plus a nested load PendingIntent that lets the service rebuild the playlist. Each
        // PendingIntent gets a fresh request code from RequestCodes.next, so it does not match an
        // earlier one with flags 0 and get reused in its place.
        int requestCode = -1;
        PendingIntent play = null;
        requestCode = RequestCodes.next();
        String description = item.title;
        // index - the index of the selected audio item
        // playlist - the playlist to which it belongs
        Intent playIntent = new Intent("com.MileLix.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.MileLix.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.MileLix.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.MileLix.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.MileLix.extra.PLAYLIST_MANAGER_PREFIX",
                Audio74327_PlaylistManager.getActionPrefix());
        if (description != null && !description.isEmpty()) {
            playIntent.putExtra("com.MileLix.extra.TITLE", description);
        }
        // Add an extra so that the play intent knows what intent to use to re-create the playlist if necessary:
        Intent loadIntent = Audio74327_PlaylistManager.loadIntent(this, "Audio74327_playlist.json");
        playIntent.putExtra(
                "com.MileLix.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
        );
        play = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (play == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }

        // The download is queued with autoplay and the play PendingIntent, either through a
        // DOWNLOAD intent when the cache service is unbound or through queueDownload when it is
        // bound.
        if (audioCacheService == null) {
            Intent intent = new Intent("com.MileLix.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.MileLix.extra.FROM_URI", item.url);
            intent.putExtra("com.MileLix.extra.AUTOPLAY", true);
            intent.putExtra("com.MileLix.extra.AUTOPLAY_INTENT", play);
            startService(intent);
        } else {
            audioCacheService.queueDownload(item.url, false, true, play);
        }
        getEventName();
        getString(R.string.Audio74327_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // result marks the item as handled. The shuffle cases leave it false, so those items also
        // reach the superclass.
        boolean result = false;
        Playlist.ShuffleMode nextMode = null;
        Playlist.RepeatMode nextRepeatMode = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text while a track is prepared,
                // with the URL appended when the item asks for it; otherwise from the playlist's
                // current item; and as a last resort from this activity's title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.showUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_on: // shuffle/sequential - on
                nextMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(nextMode, null);
                break;
            case R.id.shuffle_mode_off: // shuffle/sequential - off
                nextMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(nextMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only once a playlist exists; without one, the item falls
                // through to the superclass.
                if (playlist != null) {
                    nextRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextRepeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextRepeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextRepeatMode, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to it after the
                // re-expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio74327_activity_title);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared; any unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh that started before
        // the menu existed starts its indicator now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected final void setControlColors(int primaryColor, int accentColor) {
        // View.NO_ID marks a colour that was not supplied; the controls' background changes only
        // when a primary colour is given.
        if (primaryColor != View.NO_ID) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With no accent supplied, the active colour comes from the toolbar_theme attribute when that
     * theme exists and otherwise stays as it was. The inactive colour starts equal to the active
     * one and is replaced by the themed colour, with the active colour as its fallback, when the
     * theme is defined. Play, pause, previous, next and the labels get the active tint; the two
     * indicators get the inactive tint.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == View.NO_ID) {
            int themeId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                accentColor = activeColor = ThemeUtils.getThemeColor(context);
            }
        } else {
            activeColor = accentColor;
        }
        // Use the active color for the inactive controls, unless a "toolbar_theme" is defined:
        inactiveColor = activeColor;
        int themeOverrideId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (themeOverrideId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeOverrideId);
            inactiveColor = ThemeUtils.getThemeColor(context, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // The previous button is always colored like the play and pause buttons:
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The next button is always colored like the play and pause buttons:
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Whether the given URL differs from the last one whose track info could not be read.
    private boolean hasNewHtml(String html) {
        boolean hasNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            hasNew = true;
        }
        return hasNew;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView is set up before any showPlaylist call, and saved state is read before the
        // playlist is loaded, since the load depends on the restored track-info flags.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio74327_activity_title);
        }
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Searches the class-name array for this class's fully qualified name, with each entry
        // prefixed by the package name and a dot; if no entry matches, the index stays -1.
        if (activityIndex == -1) {
            // Find this activity's position in the list of activity classes.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean trackInfoPending;
        // Restores the track-info dialog state. A saved "GettingTrackInfo" item means a fetch was
        // in progress, so the track info counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing "AutoPlayTrack" extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved file,
        // with a one-day maximum age unless track info is showing or pending, in which case 0 is
        // passed; any other playlist is built here from the resource arrays and shown at once.
        // When the manager is busy, its broadcast delivers the playlist later, and the refresh
        // indicator runs if it is expanding.
        if (!Audio74327_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio74327/playlist_0";
                builder.trackSource = Playlist.PlaylistExpander.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio74327_track_files),
                        resources.getStringArray(R.array.Audio74327_track_titles),
                        resources.getStringArray(R.array.Audio74327_track_descriptions),
                        resources.getStringArray(R.array.Audio74327_track_types));
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.defaultShuffleMode = getShuffleMode();
                builder.defaultRepeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                showPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager already busy, expandability is worked out
                // again; after a recreation, the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio74327_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(View.NO_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the framework is keeping state across a configuration change; onPause clears
        // the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate. The dialog's scroll offset is
        // read from the live view only while track info is shown; otherwise the value restored
        // earlier is what is used.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, so restoreListPosition can return to it later.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch and drops the pending item, so a restored activity
        // does not start that fetch again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
        // a SAVED status triggers a reload with a maximum age of 1000 × 60 × 60 × 24 = 86,400,000
        // ms; other statuses change nothing.
        if (playlistExpandable) {
            AdBannerHelper.resume();
            PlaylistStatus ps = Audio74327_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when neither bound nor already requested, so a repeated
        // onStart does not add a second binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.MileLix.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.MileLix.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which pairs with the unconditional
        // unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when it is null; onStop unregisters it and
        // sets it back to null, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MileLix.broadcast.STATE_CHANGED");
            filter.addAction("com.MileLix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MileLix.broadcast.POSITION_CHANGED");
            filter.addAction("com.MileLix.broadcast.TRACK_CHANGED");
            filter.addAction("com.MileLix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MileLix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MileLix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MileLix.Audio74327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MileLix.Audio74327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once, although the service may not be connected yet;
        // onServiceConnected refreshes them again.
        refreshPlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio74327_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist.
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The service is unbound if a bind was made, whether or not it is connected now.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A missing preference gives OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw. Null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // A fixed named preferences file holds the shuffle and repeat modes, while the list
        // position uses getPreferences, which is kept per activity class.
        return getSharedPreferences(
                "com.MileLix.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, with NO_POSITION stored as 0, together with the
        // playlist's player state and current track.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Runs off the UI thread to bring the cache service's entries in line with the files on
     * storage and with the service's playback, and returns whether any entry changed.
     * onPostExecute then redraws the list for any change.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio74327 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanged = false;
            // Synchronize the playlist with the audio cache.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read-only media counts as available here, since only the existence of files
                // already downloaded is checked.
                String state = Environment.getExternalStorageState();
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadsAllowed = StorageChecker.isAllowed();
                if (activity.audioService != null) {
                    // serviceItem is the service's current item only when the service plays this
                    // playlist; otherwise a placeholder item is used, and isCurrentPlaylist being
                    // false keeps the playback marking below from running.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isCurrentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int len = activity.playlist.size();
                    hasChanged = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current == null) {
                            continue;
                        }
                        String url = current.url;
                        boolean isServiceItem;
                        // URLs are normalised and compared without regard to case, so two
                        // spellings of the same address still match the service's item.
                        if (serviceItem != null && current.url != null && serviceItem.url != null) {
                            isServiceItem = AudioItem.normalizeUrl(current.url)
                                    .equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.url));
                        } else {
                            isServiceItem = false;
                        }
                        if (activity.audioCacheService.isItemTracked(url)) {
                            CacheItem audioCacheItem = activity.audioCacheService.getItem(url);
                            // A persistent entry loses that flag when its file is missing or
                            // storage is unavailable. A downloaded entry becomes persistent when
                            // its file exists and drops to NONE when it does not.
                            if (audioCacheItem.persistent) {
                                // The file can't be used, so clear the persistent flag.
                                if (!(hasExternalStorage && activity.cacheFileExists(audioCacheItem.fileName))) {
                                    activity.audioCacheService.setItemPersistent(url, false);
                                    hasChanged = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (hasExternalStorage && activity.cacheFileExists(audioCacheItem.fileName)) {
                                    activity.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                                }
                                hasChanged = true;
                            }
                            CacheItem.DownloadState state2 = audioCacheItem.state;
                            // Queued entries resume downloading only when downloads are allowed
                            // and the item can be cached and is not a live stream.
                            if (downloadsAllowed && state2 == CacheItem.DownloadState.QUEUED) {
                                if (current.isCacheable() && !current.source.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(current.url);
                                }
                            } else if ((state2 == CacheItem.DownloadState.PLAYING ||
                                    state2 == CacheItem.DownloadState.STREAMING)
                                    && (!isCurrentPlaylist || !isServiceItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.DownloadState.STOPPED);
                                hasChanged = true;
                            }
                        }
                        // The service's current item is marked STREAMING or PLAYING while it plays
                        // and PAUSED while paused; in any other state it is left unchanged.
                        if (isCurrentPlaylist && isServiceItem) {
                            CacheItem.DownloadState finalState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    finalState = CacheItem.DownloadState.STREAMING;
                                } else {
                                    finalState = CacheItem.DownloadState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                finalState = CacheItem.DownloadState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, finalState);
                            hasChanged = true;
                        }
                    }
                } else {
                    // Only verify the existence of downloaded files.
                    int len = activity.playlist.size();
                    hasChanged = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current == null) {
                            continue;
                        }
                        String url = current.url;
                        if (activity.audioCacheService.isItemTracked(url)) {
                            CacheItem audioCacheItem = activity.audioCacheService.getItem(url);
                            if (audioCacheItem.persistent) {
                                if (hasExternalStorage && activity.cacheFileExists(audioCacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPersistent(url, false);
                            } else {
                                if (audioCacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasExternalStorage && activity.cacheFileExists(audioCacheItem.fileName)) {
                                    activity.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                                }
                            }
                            hasChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService serv = activity.audioCacheService;
            }
            return hasChanged;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only for a task that was not cancelled and that reported a change.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True while the track-info dialog is open. It is saved and restored, so the dialog's content
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * The inflated track-info view; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata request failed; a request for the same URL then
     * skips the network. It is volatile because the failure callback writes it while the UI thread
     * reads it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the two managed dialogs. Closing the track-info dialog by OK or by cancel clears
     * showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the loading dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * May be called from a background callback, so the dialog work is posted to the handler. The
     * task fields are cleared at once, so a cancel that comes later finds nothing to stop.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcastTitle = "";
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream name is appended under the title after a blank line,
                        // for example "Title", an empty line, then "Station". The status block
                        // lists online state, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoTitle = (metadata.getStreamName().length() > 0) ? item.title
                                + lineSeparator + lineSeparator + metadata.getStreamName() : item.title;
                        shoutcastTitle =
                                ((metadata.online != 0) ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners
                                        ) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastTitle;
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * For the track-info dialog, fills the title and shows each section only when its text is
     * non-empty. For the loading dialog, starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View heading, divider;
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title shows the track_has_no_title string instead.
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                tv.setText(text);
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a post, after the text has been laid
                    // out and the ScrollView can scroll that far.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Runs each time the loading dialog is shown, including after recreation once the
            // pending item was restored, so the fetch is started again then.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URL failed last time skips the request and shows the
                    // item's own data straight away.
                    if (hasNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        ShoutcastTask.Callbacks callbacks = new ShoutcastTask.Callbacks() {
                            @Override
                            public final void onError(Context context, String message) {
                                // The failed URL is recorded before the dialog is shown, so the
                                // next request for the same stream is skipped.
                                lastBadHtml = item.url;
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }

                            @Override
                            public final void onResult(Context context, ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastTask shoutcastTask = new ShoutcastTask(callbacks);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else { // Local or remote non-live stream.
                    pendingTrackInfoItem = item;
                    MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {
                        @Override
                        public final void onError(Context context, final String message) {
                            // The task fields are cleared in the callback itself, while the dialog
                            // work is posted to the UI thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        showToast(message);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onResult(Context context, final AudioItem result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        trackInfoTitle = result.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = result.artist;
                                        trackInfoAlbum = result.album;
                                        trackInfoYear = result.year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        boolean error = false;
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            // A folder of "music" and a URL of "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder uses the URL alone. openFd
                            // throws an IOException when the asset is missing or stored
                            // compressed.
                            String path = (folder != null && !("".equals(folder))) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            error = true;
                        }
                        // When the asset cannot be opened, the dialog falls back to the item's own
                        // title and description.
                        if (error) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(callbacks);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, for example after the fetch was cancelled, only the
                // loading dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // On return from the settings screen the permission is checked again; when
                // granted, the chain continues with the storage permission for the stored request,
                // and when not, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons. Play sends the playlist's current index to the service after
     * handing the playlist over. Previous and next go to the service when it plays this playlist,
     * and otherwise only move the playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure that the audio service receives the current playlist object
                // (which is shared among activities belonging to this module).
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.MileLix.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MileLix.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio74327_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
            // for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
