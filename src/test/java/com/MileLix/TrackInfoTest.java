/*
 * Drives the Audio74327 screen under Robolectric. Each check picks the context-menu item in group
 * 6 on a playlist row, waits for the progress dialog to close, and then flattens the info dialog
 * into its title followed by one pipe-separated entry per section. Track metadata is fed to the
 * shadow MediaMetadataRetriever under the DataSource keys the app will produce. A live stream's
 * status page is served from TestServer, whose request log shows what the app fetched. Row 0 is
 * the bundled tone asset, row 1 a remote file and row 2 a live stream, and setUp points the last
 * two at the server.
 */
package com.MileLix;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Context-menu group 6: the loading dialog, then the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String TONE = "A short tone shipped with the app";
    private final AppHost host = new AppHost();
    private TestServer server;
    private ActivityController<Audio74327> screen;
    private Audio74327 a;
    private DataSource asset, remote;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The asset's data source is keyed by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("tone.wav");
        asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        screen = host.launch(Audio74327.class, new Intent());
        a = screen.get();
        item(1).url = server.url("/evening.mp3");
        item(2).url = server.url("/live");
        // Built only after item 1's URL points at the server, so the key matches the address the
        // app opens.
        remote = DataSource.toDataSource(item(1).url);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) a.recyclerView.getAdapter()).getItem(row);
    }

    /** Picks Track info on a row and returns the loading dialog. */
    private Dialog pick(int row) {
        // The menu item's id is the row number and group 6 selects Track info; the loading dialog
        // must already be showing when the call returns.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(6);
        a.onContextItemSelected(menuItem);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        return loading;
    }

    /** The info dialog after the loading one: its title, then each section's text or "-" if hidden. */
    private String info(int row) {
        Dialog loading = pick(row);
        host.waitFor(() -> !loading.isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // If the task failed, the latest dialog would still be the loading one, as the failure
        // test checks.
        assertTrue(d != loading && d.isShowing());
        return texts(d);
    }

    private static String texts(Dialog d) {
        String s = ((TextView) d.findViewById(R.id.title_text)).getText().toString();
        int[] ids = {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading,
                R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_heading, R.id.description_text};
        // Ids come in heading/text pairs, and each heading must share its text's visibility; a
        // hidden pair adds "-". Example: artist Lab with no year gives "...|Lab|...|-|...".
        for (int i = 0; i < ids.length; i += 2) {
            TextView tv = (TextView) d.findViewById(ids[i + 1]);
            int shown = d.findViewById(ids[i]).getVisibility();
            assertEquals(shown, tv.getVisibility());
            s += "|" + (shown == View.VISIBLE ? tv.getText() : "-");
        }
        return s;
    }

    private static void metadata(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    @Test
    public void fileMetadataShowsWithTheDescription() {
        metadata(asset, "Pure Tone", "Lab", "Tests", "2024");
        assertEquals("Pure Tone|Lab|Tests|2024|-|" + TONE, info(0));
        // A null artist and a blank album both leave their sections hidden, while the year still
        // shows.
        metadata(remote, "Evening", null, " ", "1999");
        assertEquals("Evening|-|-|1999|-|A remote audio file", info(1));
        // These values replace the asset's earlier ones: the null title falls back to the
        // track_has_no_title string and the null year hides its section.
        metadata(asset, null, "Lab", "Tests", null);
        assertEquals(a.getString(R.string.track_has_no_title) + "|Lab|Tests|-|-|" + TONE, info(0));
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        server.put("/7.html", "text/html", "<html><body>12,1,40,100,10,128,My Stream</body></html>");
        // The fields map in order to current, online, peak, max, unique, bitrate and name: 12
        // listeners (10 unique), online flag 1, peak 40, max 100, 128 kbps, and the name joins the
        // title after a blank line.
        assertEquals("Live Radio\n\nMy Stream|-|-|-|Stream is online\nListeners: 12 (10 unique)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps|A live stream", info(2));
        // Only the status page is fetched, not the stream URL itself.
        assertEquals("[/7.html]", server.requests.toString());
    }

    @Test
    public void failuresShowTheBasicInfoOrTheError() {
        // A status page that fails, or can't be read, shows the basic info; a failed URL is not asked again.
        assertEquals("Live Radio|-|-|-|-|A live stream", info(2));
        // No page exists yet, so both calls show basic info, but only the first reaches the
        // server.
        assertEquals("Live Radio|-|-|-|-|A live stream", info(2));
        server.put("/7.html", "text/html", "12,1,forty,100,10,128,My Stream");
        item(2).url = server.url("/other");
        // After the URL changes, the page is fetched once more; "forty" makes it unparsable, so
        // basic info shows again.
        assertEquals("Live Radio|-|-|-|-|A live stream", info(2));
        assertEquals("[/7.html, /7.html]", server.requests.toString());
        // An asset that can't be opened shows the basic info.
        item(0).url = "missing.wav";
        assertEquals("Tone|-|-|-|-|" + TONE, info(0));
        // A remote file the decoder can't read closes the loading dialog and shows the error.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        Dialog loading = pick(1);
        host.waitFor(() -> !loading.isShowing());
        assertEquals("unreadable", ShadowToast.getTextOfLatestToast());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheTask() {
        PausedExecutorService executor = new PausedExecutorService();
        // Background work waits on the paused executor, so the dialog is cancelled before the task
        // has run.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server.put("/7.html", "text/html", "12,1,40,100,10,128,My Stream");
        Dialog loading = pick(2);
        // Taken before cancelling, so the same task object can be checked afterwards.
        MetadataTask task = a.trackInfoTask;
        loading.cancel();
        host.settle();
        executor.runAll();
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(loading.isShowing());
        assertSame(loading, ShadowDialog.getLatestDialog());
        // No request reached the server, so the cancelled task fetched nothing once its queued
        // work ran.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void infoDialogComesBackAfterRecreate() {
        metadata(asset, "Pure Tone", "Lab", "Tests", "2024");
        assertEquals("Pure Tone|Lab|Tests|2024|-|" + TONE, info(0));
        Dialog before = ShadowDialog.getLatestDialog();
        screen.recreate();
        host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        // Recreating the activity must bring back a new, showing dialog with the same text,
        // without the row being picked again.
        assertTrue(after != before && after.isShowing());
        assertEquals("Pure Tone|Lab|Tests|2024|-|" + TONE, texts(after));
    }

    @Test
    public void statusPageParsing() {
        // Tags and surrounding spaces are dropped, and everything after the sixth comma becomes
        // the name, commas included.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<body> 7,0,9,50,5,64, Talk, News & More </body>");
        assertEquals("7 0 9 50 5 64 Talk, News & More", m.currentListeners + " " + m.online + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamName());
        // Exactly six fields give an empty name, while a non-number, fewer than six fields, or no
        // fields at all give null.
        assertEquals("", ShoutcastMetadata.parse("7,1,9,50,5,64").getStreamName());
        assertNull(ShoutcastMetadata.parse("7,1,9,fifty,5,64,Name"));
        assertNull(ShoutcastMetadata.parse("7,1,9,50,5"));
        assertNull(ShoutcastMetadata.parse("<html>404 Not Found</html>"));
    }
}
