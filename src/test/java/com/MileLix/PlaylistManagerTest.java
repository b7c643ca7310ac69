/*
 * Tests the playlist manager service that expands the M3U rows of the track arrays into their
 * entries, saves the playlist to a file in the app's files directory and loads it back. The
 * commands are tested directly and through the screen. ShadowTracks swaps in per-test track arrays
 * whose lists a TestServer serves. The receiver from setUp turns each manager broadcast into a
 * short string: the action's last word, its status, and whether the refresh indicator was
 * spinning. expect compares the collected strings as a batch and then clears them. The static
 * tracks array outlives a test, so tearDown clears it.
 */
package com.MileLix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 7, the expandable playlist, with track arrays that name M3U lists served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast.". X is
     * the prefix of its extras.
     */
    private static final String PM = "com.MileLix.Audio74327.PlaylistManager.";
    private static final String X = "com.MileLix.PlaylistManager.extra.";
    /**
     * The same name the screen saves under, so the screen test can check the file directly.
     */
    private static final String FILE = "Audio74327_playlist.json";
    /**
     * A header, then an EXTINF line that titles the next entry, then two relative entries. Their
     * URLs are resolved against the list's own URL, so one.mp3 becomes server.url("/one.mp3").
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,First Song\none.mp3\ntwo.mp3\n";

    /**
     * Gives the screen and the manager the test's track arrays in place of the shipped ones, while
     * a test has set them. robolectric.properties applies it to every test, so all share one sandbox.
     */
    @Implements(Resources.class)
    public static class ShadowTracks extends ShadowResources {
        /** files, titles, descriptions, types */
        static String[][] tracks;
        /**
         * The real Resources, used to answer ids this shadow does not replace.
         */
        @RealObject private Resources real;

        /**
         * For the four track array ids, returns the matching column of tracks when a test has set
         * it. Every other id, or any id while tracks is null, goes to the real method.
         */
        @Implementation
        protected String[] getStringArray(int id) {
            int[] ids = {R.array.Audio74327_track_files, R.array.Audio74327_track_titles,
                    R.array.Audio74327_track_descriptions, R.array.Audio74327_track_types};
            for (int i = 0; i < ids.length; i++) {
                if (tracks != null && id == ids[i]) {
                    return tracks[i];
                }
            }
            // A @Direct reflector calls the original getStringArray rather than this shadow, so
            // the fallback does not loop back into itself.
            return reflector(ResourcesReflector.class, real).getStringArray(id);
        }
    }

    /**
     * Reflector for reaching Resources' own getStringArray behind the shadow.
     */
    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    private final AppHost host = new AppHost();
    /** The manager's broadcasts: the action's last word, then its STATUS extra if any. */
    private final List<String> broadcasts = new ArrayList<>();
    /** The screen's refresh item, once the test watches it. */
    private MenuItem refresh;
    /**
     * A fresh server per test. Its requests list records the paths fetched, which the tests
     * compare.
     */
    private TestServer server;
    private File file;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        file = new File(host.app.getFilesDir(), FILE);
        IntentFilter filter = new IntentFilter();
        // The manager's five broadcast actions, all heard by one receiver so their order is kept.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any screen, so it hears each broadcast before the screen does.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, such as PLAYLIST_SAVED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(X + "STATUS");
                // Adds the status when present, giving for example "PLAYLIST_NOT_LOADED
                // NOT_FOUND". It adds " spinning" when the refresh indicator is expanded at the
                // moment of the broadcast.
                name += (status != null ? " " + status : "") + (refresh != null && refresh.isActionViewExpanded() ? " spinning" : "");
                broadcasts.add(name);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Without this, later tests in the shared sandbox would keep getting this test's arrays in
        // place of the shipped ones.
        ShadowTracks.tracks = null;
        server.close();
    }

    /** The test's tracks: an asset, one M3U track per list URL, a live stream. */
    private void tracks(String... lists) {
        // Two fixed rows around the lists. For example, tracks(x, y) gives n=4: row 0 is the tone
        // asset, rows 1 and 2 are m3u rows titled List, and row 3 is the server's live stream.
        int n = lists.length + 2;
        String[][] t = new String[4][n];
        for (int i = 0; i < n; i++) {
            boolean list = i > 0 && i < n - 1;
            t[0][i] = (i == 0) ? "tone.wav" : list ? lists[i - 1] : server.url("/live");
            t[1][i] = (i == 0) ? "Tone" : list ? "List" : "Live";
            t[2][i] = "About " + t[1][i];
            t[3][i] = (i == 0) ? "asset" : list ? "m3u" : "stream";
        }
        ShadowTracks.tracks = t;
    }

    private static List<String> rows(Audio74327 a) {
        ViewGroup list = (ViewGroup) a.recyclerView.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : p.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private Intent command(String action) {
        // An explicit intent to the manager class, so startService reaches it directly.
        return new Intent(PM + "action." + action, null, host.app, Audio74327_PlaylistManager.class);
    }

    /** Waits for the manager's next broadcasts and checks them. */
    private void expect(String... expected) {
        // Waits until at least as many broadcasts have arrived, then compares the whole list, so a
        // surplus already received also fails. Clearing leaves the next call a clean start.
        host.waitFor(() -> broadcasts.size() >= expected.length);
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    /** Starts a command as the app does and checks the manager's broadcasts in answer. */
    private void send(Intent intent, String... expected) {
        // Starts the command the same way the app does and checks the broadcasts that answer it.
        host.app.startService(intent);
        expect(expected);
    }

    private Intent expand(boolean save) {
        // Makes an empty playlist with id "list" the current one, then asks for it to be expanded
        // from the four track arrays. ShadowTracks answers those arrays. save decides whether
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.id = "list";
        Audio74327_PlaylistManager.setCurrentPlaylist(builder.build());
        return command("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio74327_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio74327_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio74327_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio74327_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    private PlaylistStatus status() {
        // The status the manager reports after its last command.
        return Audio74327_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void screenExpandsSavesReloadsAndRefreshesTheList() {
        // No saved file exists yet, so the first launch reports NOT_FOUND, then expands the list
        // and saves it.
        tracks(server.put("/mix.m3u", "audio/x-mpegurl", M3U));
        ActivityController<Audio74327> first = host.launch(Audio74327.class, new Intent());
        expect("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The M3U row is replaced in place by its two entries.
        List<String> expanded = Arrays.asList("Tone", "First Song", "two.mp3", "Live");
        assertEquals(expanded, rows(first.get()));
        assertTrue(file.isFile());
        // The refresh indicator is not left running after the launch's own expansion.
        assertFalse(shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // Leaving saves the list; a relaunch within 24 h shows the saved rows without fetching.
        first.pause().stop().destroy();
        Audio74327 a = host.launch(Audio74327.class, new Intent()).get();
        // Destroying the first screen saves. The relaunch loads the saved file and saves again.
        expect("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(expanded, rows(a));
        // Only one fetch so far: the relaunch used the saved rows instead of fetching the list
        // again.
        assertEquals(Arrays.asList("/mix.m3u"), server.requests);
        AudioService service = host.get(AudioService.class);
        assertTrue(service.getPlaylist().isSameAs(Audio74327_PlaylistManager.getCurrentPlaylist()));

        // Refresh fetches again while the indicator runs; the playing track goes on in the new list.
        ((ViewGroup) a.recyclerView.getChildAt(0)).getChildAt(1).performClick();
        host.settle();
        host.advance(200);
        assertTrue(service.isPlaying());
        refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The expansion is broadcast while the indicator still spins, and the indicator has
        // stopped by the time the save follows.
        expect("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("/mix.m3u", "/mix.m3u"), server.requests);
        // After the refresh, the service holds the manager's very playlist object, not just one
        // with the same id.
        assertSame(Audio74327_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(a.getString(R.string.playlist_row_playing, "First Song"), rows(a).get(1));
        // Next moves to the second list entry, whose URL is resolved against the list's server
        // URL.
        a.findViewById(R.id.next).performClick();
        host.settle();
        host.advance(200);
        assertTrue(service.isPlaying());
        assertEquals(server.url("/two.mp3"), service.getCurrentItem().url);
        assertEquals(a.getString(R.string.playlist_row_playing, "two.mp3"), rows(a).get(2));
    }

    @Test
    public void expandPutsEachListsEntriesInItsPlaceAndSaves() {
        // The second list URL is never served, so its fetch fails.
        tracks(server.put("/mix.m3u", "audio/x-mpegurl", M3U), server.url("/gone.m3u"));
        // Without saving, only the expansion is broadcast and no file is written.
        send(expand(false), "PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(file.exists());
        Playlist p = Audio74327_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", p.id);
        // #EXTINF gives the first entry's title, the second is named by its URL; the lost list leaves the rest.
        assertEquals(Arrays.asList("Tone", "First Song", "two.mp3", "Live"), titles(p));
        assertEquals(server.url("/one.mp3"), p.getItem(1).url);

        send(expand(true), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(file.isFile());

        // CANCEL while a list is being fetched.
        byte[] slow = new byte[2048];
        Arrays.fill(slow, (byte) '#');
        // 2048 bytes of '#' are served with the extra argument 1500. The expansion is started and
        // the test waits only until the server has seen the request before sending CANCEL.
        tracks(server.put("/slow.m3u", "audio/x-mpegurl", slow, 1500));
        // Sent without expect, because only the cancel's error broadcast is checked below.
        host.app.startService(expand(true));
        host.waitFor(() -> server.requests.contains("/slow.m3u"));
        send(command("CANCEL"), "ERROR CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** Saves a fixed playlist of the shipped kind through the manager. */
    private Playlist saveFixed() {
        // Saves two fixed tracks, then clears the current playlist so that any later load must
        // come from the file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.id = "fixed";
        builder.setTracks(new String[] {"tone.wav", server.url("/evening.mp3")}, new String[] {"Tone", "Evening"},
                new String[] {"A tone", "A file"}, new String[] {"asset", "file"});
        Playlist saved = builder.build();
        Audio74327_PlaylistManager.setCurrentPlaylist(saved);
        send(command("SAVE").putExtra(X + "FILENAME", FILE), "PLAYLIST_SAVED");
        Audio74327_PlaylistManager.setCurrentPlaylist(null);
        return saved;
    }

    @Test
    public void loadKeepsTheListWithinItsMaxAge() throws Exception {
        Audio74327_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE answers with an error status instead of PLAYLIST_SAVED.
        send(command("SAVE").putExtra(X + "FILENAME", FILE), "ERROR ERROR_SAVING");
        Playlist saved = saveFixed();

        // 86400000 ms is 24 h (24 × 60 × 60 × 1000). A file modified within that time counts as
        // fresh.
        Intent load = command("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        send(load, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio74327_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        // The loaded items must equal the saved ones, not only the playlist id.
        assertEquals(saved.items, loaded.items);

        // Backdating the file by two days puts it past the 24 h limit, so the same load reports
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Each send gets a copy of the load intent, so every command starts from the same extras.
        send(new Intent(load), "PLAYLIST_NOT_LOADED STALE");
        // loadIntent asks with max age 0, which never counts as stale.
        send(Audio74327_PlaylistManager.loadIntent(host.app, FILE), "PLAYLIST_LOADED");
        assertTrue(file.delete());
        send(new Intent(load), "PLAYLIST_NOT_LOADED NOT_FOUND");
        // A file that does not parse as a playlist gives ERROR_LOADING rather than NOT_FOUND.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        send(new Intent(load), "PLAYLIST_NOT_LOADED ERROR_LOADING");
        // After the commands finish, the manager reports that it is no longer running.
        assertFalse(Audio74327_PlaylistManager.isRunning(host.app));
    }

    @Test
    public void playOfAListTheServiceDoesNotHoldPlaysItOnceLoaded() {
        Playlist saved = saveFixed();
        AudioService service = host.get(AudioService.class);
        // The service starts with no playlist, so PLAY cannot use a list it already holds.
        assertNull(service.getPlaylist());
        // PLAY names track 1 of playlist "fixed" and carries a pending intent for loadIntent. The
        // manager's PLAYLIST_LOADED broadcast shows that intent was sent.
        Intent play = new Intent("com.MileLix.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.MileLix.extra.TRACK_INDEX", 1).putExtra("com.MileLix.extra.PLAYLIST_ID", "fixed")
                .putExtra("com.MileLix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio74327_PlaylistManager.loadIntent(host.app, FILE), 0));
        send(play, "PLAYLIST_LOADED");
        // 200 ms covers the player's prepare, after which the loaded list's second track plays.
        host.advance(200);
        assertTrue(service.getPlaylist().isSameAs(saved));
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
    }
}
