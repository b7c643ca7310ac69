/*
 * Drives the player screen end to end under Robolectric, the way a user would with the shipped
 * tracks. Each test launches the screen through an AppHost, taps rows, buttons and menu items, and
 * checks both the views and the AudioService the host returns. A local receiver registered before
 * every test records each state and error broadcast, so tests can assert the exact sequence. Time
 * moves only when a test calls host.settle or host.advance, and host.waitFor polls until the
 * service reaches the expected state. Every helper reads the screen that open stored, so open must
 * run first.
 */
package com.MileLix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The playback jobs, run as a user would on the screen with the shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The data source the second row plays from. It is used both in the expected share text and to
     * make the media player fail on that source.
     */
    private static final String EVENING = "https://media.example.com/audio/evening.mp3";
    /**
     * Not final because the relaunch test swaps in a fresh host, which then serves the new screen
     * and service.
     */
    private AppHost host = new AppHost();
    /**
     * State extras in arrival order. They are compared as one string, so any extra or missing
     * broadcast fails the check.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Messages of broadcasts that carry no state extra.
     */
    private final List<String> errors = new ArrayList<>();
    private ActivityController<Audio74327> controller;
    private Audio74327 a;

    @Before
    public void listen() {
        // Both actions go into one filter, so a single receiver hears state changes and errors in
        // the order they were sent.
        IntentFilter filter = new IntentFilter("com.MileLix.broadcast.STATE_CHANGED");
        filter.addAction("com.MileLix.broadcast.ERROR");
        // An intent only matches if each of its categories is in the filter, so DEFAULT is listed
        // to let broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.MileLix.extra.STATE");
                // A broadcast without a state is counted as an error; its message may be null if
                // that extra is absent too.
                if (state != null) {
                    states.add(state);
                } else {
                    errors.add(intent.getStringExtra("com.MileLix.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /**
     * Sets controller and a, which every other helper reads. Call it before them and again after a
     * relaunch.
     */
    private void open(Intent intent) {
        controller = host.launch(Audio74327.class, intent);
        a = controller.get();
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) a.findViewById(R.id.seekbar);
    }

    private View row(int index) {
        // The recycler view's first child holds the row views, so index picks a laid-out row
        // directly.
        return ((ViewGroup) a.recyclerView.getChildAt(0)).getChildAt(index);
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.audio_item_title)).getText().toString();
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call consumes one share.
        // With none started, getAction would fail on null.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps a row and waits until its track plays. */
    private void tapRow(int index) {
        row(index).performClick();
        awaitPlaying(index);
    }

    /** Lets the player prepare (100 ms), then waits until the track at index plays. */
    private void awaitPlaying(int index) {
        // settle runs queued work, then 200 ms covers the 100 ms prepare, then waitFor polls until
        // the service plays the wanted index, not merely any track.
        host.settle();
        host.advance(200);
        host.waitFor(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == index);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    private void context(int group, int index) {
        // The row index goes in as the item id and the action as the group id. These are the two
        // values onContextItemSelected gets from the item.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void tappingRowTwoPlaysTrackTwo() {
        open(new Intent());
        tapRow(1);
        // Exactly two states: Preparing, then Playing, with nothing before or between.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Evening", text(R.id.track_title));
        // While a row plays, its title gains a marker in front. A paused row shows a different
        // marker, as checked in the next test.
        assertEquals("\u25B6 Evening", rowTitle(1));
        assertEquals("0:30", text(R.id.time_total));
        host.advance(3000);
        // After 3000 ms the seek bar only has to reach 2000, a loose bound that allows for
        // progress updates arriving at intervals.
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseResumeSeekNextPrevAndStop() {
        open(new Intent());
        tapRow(0);
        host.advance(4000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("\u2016 Tone", rowTitle(0));
        int position = service().getPosition();
        host.advance(600);
        // 600 ms into the pause the current-time text is hidden. After resuming, it must be
        // visible again.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming continues within 100 ms of the paused position instead of restarting the track.
        assertEquals(position, service().getPosition(), 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        // Calls the listener directly with fromUser true, as a drag to 20000 ms would. The
        // service's position must then follow.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 20000, true);
        host.settle();
        assertEquals(20000, service().getPosition(), 100);
        click(R.id.next);
        awaitPlaying(1);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        awaitPlaying(0);
        // Stopping from the options menu also resets the seek bar and current time to zero.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        open(new Intent());
        tapRow(1);
        // Running a full track length plays it to its end. With the default repeat mode, track 1
        // ends into track 2, and the last track ends in a stop.
        host.advance(AppHost.MEDIA_DURATION);
        awaitPlaying(2);
        host.advance(AppHost.MEDIA_DURATION);
        assertTrue(service().isStopped());
        // With single repeat, track 0 starts over at its end. With repeat all, the last track
        // wraps to track 0.
        menu(R.id.repeat_mode_single);
        tapRow(0);
        host.advance(AppHost.MEDIA_DURATION);
        awaitPlaying(0);
        menu(R.id.repeat_mode_all);
        tapRow(2);
        host.advance(AppHost.MEDIA_DURATION);
        awaitPlaying(0);
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusLastAcrossRelaunch() {
        open(new Intent());
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        // Captured before the toggle so later checks can tell the on and off tints apart.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        // The service's shuffle order is the play order. Tapping its first entry and pressing next
        // must play its second entry, not the next row.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        click(R.id.next);
        awaitPlaying(order.get(1));
        // The submenu's off item restores the sequential mode and the original tint.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        // Each tap moves to the next RepeatMode constant, wrapping after the third. Tap i leaves
        // values()[(i+1)%3], so the fourth tap (i=3) lands on values()[1] with toasts[0]. This
        // assumes the screen starts at values()[0].
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i % 3], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service().getRepeatMode());
        }
        ColorFilter one = ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter();
        // Tears the screen down fully and starts a new host. The modes and tints set above must
        // come back in the new screen and service.
        controller.pause().stop().destroy();
        host = new AppHost();
        open(new Intent());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(on, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(one, ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareFromOptionsAndContextMenus() {
        open(new Intent());
        tapRow(1);
        menu(R.id.share);
        // The options-menu share of the playing row gives its title followed by its URL.
        assertEquals("Listening to Evening " + EVENING, sharedText());
        AudioItem tone = service().getPlaylist().getItem(0);
        tone.artist = "Ann";
        tone.year = "2001";
        // Group 4 is share in the row's context menu. With an artist and year set on the item, the
        // text lists them in brackets in place of a URL.
        context(4, 0);
        assertEquals("Listening to Tone (Ann, 2001)", sharedText());
        context(4, 2);
        assertEquals("Listening to Live Radio https://stream.example.com:8000/live", sharedText());
    }

    @Test
    public void contextGroupsActOnThePlayingRow() {
        open(new Intent());
        // Group 15 plays the row. Group 16 on a row that is not playing leaves playback alone, and
        // on the playing row it pauses.
        context(15, 1);
        awaitPlaying(1);
        context(16, 0);
        assertTrue(service().isPlaying());
        context(16, 1);
        assertTrue(service().isPaused());
        // Group 14 plays the paused row again, group 18 moves its position back to 0, and group 17
        // stops it.
        context(14, 1);
        awaitPlaying(1);
        host.advance(5000);
        context(18, 1);
        assertEquals(0, service().getPosition(), 100);
        context(17, 1);
        assertTrue(service().isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The launch extra starts track 2 with no tap.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        awaitPlaying(2);
        assertEquals("Live Radio", text(R.id.track_title));
    }

    @Test
    public void trackThatCannotBeOpenedBroadcastsError() {
        open(new Intent());
        // The shadow player throws for this data source when it is set, so the tap fails before
        // preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EVENING), new IOException("gone"));
        row(1).performClick();
        host.settle();
        // The failed open leaves only a Stopped state. The error text joins the track title and
        // the exception message, and the title view shows that text.
        assertEquals("[Stopped]", states.toString());
        assertEquals("Unable to play \"Evening\": gone", errors.get(0));
        assertEquals(errors.get(0), text(R.id.track_title));
        // Pointing the playlist at a folder that does not exist makes the asset row fail too. Only
        // the prefix is checked, because the rest comes from the failure itself.
        service().getPlaylist().folder = "missing";
        row(0).performClick();
        host.settle();
        assertTrue(errors.get(1), errors.get(1).startsWith("Unable to play \"Tone\""));
    }
}
