/*
 * Drives AudioCacheService end to end through AppHost, a local TestServer and the Audio74327
 * screen's context menu. It checks item states, files on storage, the saved cache file, the
 * download notification and the service's foreground state. Most tests launch the screen, point
 * its row 1 at a served file, act through menu items or started intents, and poll with
 * host.waitFor. A local broadcast receiver records "already in cache" and "deleted" broadcasts as
 * short text events, so tests can wait on them.
 */
package com.MileLix;

import static com.MileLix.CacheItem.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * KEY is the cache name the app registers and also the file under getFileStreamPath that the
     * saved cache is written to, as the tests below check.
     */
    private static final String X = "com.MileLix.extra.", KEY = "audio_cache.dat";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private TestServer server;
    private AppHost host;
    private ActivityController<Audio74327> screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache(KEY, null); // the registry outlives a test; a new process starts empty
        server = new TestServer();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.MileLix.AudioCache.broadcast." + what);
        }
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts sent with the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast prefix "com.MileLix.AudioCache.broadcast." is 33 characters, so
                // substring(33) leaves "ALREADY_IN_CACHE" or "DELETED". An event then reads, for
                // example, "DELETED " followed by the item's URL.
                events.add(intent.getAction().substring(33) + " " + intent.getStringExtra(X + "FROM_URI"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void launch() {
        screen = host.launch(Audio74327.class, new Intent());
        // AppHost has already created and bound the one AudioCacheService, and get returns that
        // same instance, so assertions see the cache the screen uses.
        cache = host.get(AudioCacheService.class);
    }

    /** Serves a file and makes the screen's remote row (row 1) point at it. */
    private String remoteRow(int kib, long delayPerKiB) {
        // The body is kib * 1024 zero bytes. For example, 200 gives 204800, the size the progress
        // maximum and the stored file are checked against.
        String url = server.put("/evening.mp3", "audio/mpeg", new byte[kib * 1024], delayPerKiB);
        // The item is changed in place in the running service's playlist, so later menu actions on
        // row 1 act on the served URL.
        host.get(AudioService.class).getPlaylist().getItem(1).url = url;
        return url;
    }

    private void menu(int group, int row) {
        // The item id carries the row and the group id the action. In these tests, 11 downloads
        // and plays, 12 downloads and keeps, 13 cancels and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private void send(String action, String url) {
        // The intent is only recorded here; the host's next settle or wait delivers it to the
        // service's onStartCommand.
        host.app.startService(new Intent("com.MileLix.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url));
    }

    private void await(String url, CacheItem.DownloadState state) {
        // This fails with an AssertionError if the state is not reached within 15 s.
        host.waitFor(() -> cache.getItem(url).state == state);
    }

    private ShadowService foreground() {
        return shadowOf(cache);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private String[] cacheFiles() {
        // File.list returns null while the cache directory does not exist, and the empty array
        // lets the length checks pass before any download.
        String[] names = new File(cache.getCachePath()).list();
        return names != null ? names : new String[0];
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file reads as empty text, so polling loops keep waiting
            // instead of failing.
            return "";
        }
    }

    @Test
    public void downloadFromRowKeepsTheFileAndTheSavedCacheLoadsItBack() throws Exception {
        launch();
        String url = remoteRow(200, 10);
        menu(12, 1);
        await(url, DOWNLOADING);
        assertFalse(foreground().isForegroundStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the clock the downloader's progress reports follow
        // The progress maximum must equal the full body length, 200 * 1024 = 204800 bytes.
        host.waitFor(() -> notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 200 * 1024);
        await(url, DOWNLOADED);
        String path = cache.getItemPath(url);
        assertTrue(cache.getItem(url).persistent);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.MileLix/files/audio_cache"),
                new File(path).getParentFile());
        assertEquals(200 * 1024, new File(path).length());
        assertEquals(1, cacheFiles().length);
        // Foreground state and the notification both end only after the download has finished.
        host.waitFor(() -> foreground().isForegroundStopped() && notification() == null);
        File saved = host.app.getFileStreamPath(KEY);
        host.waitFor(saved::exists);
        assertTrue(read(saved).contains(url));

        // A new process: a new service, nothing in memory. LOAD_CACHE reads the file; binding selects it.
        cache.onDestroy();
        AudioCacheService.registerCache(KEY, null);
        // The new host keeps its own service map, so it builds a fresh AudioCacheService with
        // nothing in memory.
        AppHost again = new AppHost();
        // The intent is recorded on the shared application, and it is the new host's waitFor that
        // delivers it.
        host.app.startService(new Intent("com.MileLix.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", KEY));
        again.waitFor(() -> AudioCacheService.getCache(KEY) != null);
        AudioCacheService fresh = again.get(AudioCacheService.class);
        fresh.selectCache(KEY, false);
        assertEquals(DOWNLOADED, fresh.getItem(url).state);
        assertTrue(fresh.getItem(url).persistent);
        assertEquals(path, fresh.getItemPath(url));
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile() {
        List<DataSource> sources = new CopyOnWriteArrayList<>();
        // Each data source the fake decoder is asked about is recorded, so the last entry is the
        // one playback opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION, 100);
        });
        launch();
        String url = remoteRow(8, 0);
        menu(11, 1);
        await(url, DOWNLOADED);
        host.advance(200);
        AudioService audio = host.get(AudioService.class);
        host.waitFor(audio::isPlaying);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        // Matching the cached file's path, rather than the URL, shows that playback used the local
        // copy.
        assertEquals(DataSource.toDataSource(cache.getItemPath(url)), sources.get(sources.size() - 1));
    }

    @Test
    public void cancelKeepsNoPartAndTheNotificationWaitsForEveryDownload() {
        launch();
        String done = server.put("/done.mp3", "audio/mpeg", new byte[1024], 0);
        send("DOWNLOAD", done);
        await(done, DOWNLOADED);
        String slow = remoteRow(400, 20);
        menu(12, 1);
        await(slow, DOWNLOADING);
        host.waitFor(() -> server.requests.contains("/evening.mp3"));
        // The request count is taken only after the slow file has been requested, so the check
        // below shows the second DOWNLOAD made no request of its own.
        int asked = server.requests.size();
        // An item already in the cache: no download, and its end leaves the running one's notification up.
        send("DOWNLOAD", done);
        host.waitFor(() -> events.contains("ALREADY_IN_CACHE " + done));
        assertEquals(asked, server.requests.size());
        assertFalse(foreground().isForegroundStopped());
        assertNotNull(notification());
        menu(13, 1);
        await(slow, CANCELLED);
        // Only the finished file remains; the cancelled download leaves no partial file behind.
        assertArrayEquals(new String[] {new File(cache.getItemPath(done)).getName()}, cacheFiles());
        host.waitFor(() -> foreground().isForegroundStopped() && notification() == null);
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorWithoutFile() {
        launch();
        String html = server.put("/login.html", "text/html; charset=utf-8", "<html>Sign in</html>");
        // Nothing is put at this path, so the server's answer for it must end the download in
        // ERROR.
        String missing = server.url("/missing.mp3");
        send("DOWNLOAD", html);
        send("DOWNLOAD", missing);
        await(html, ERROR);
        await(missing, ERROR);
        assertEquals(0, cacheFiles().length);
        host.waitFor(() -> foreground().isForegroundStopped() && notification() == null);
    }

    @Test
    public void deleteByMenuAndByActionRemovesTheFile() {
        launch();
        String url = remoteRow(4, 0);
        // The same download-then-delete cycle runs twice, once through menu group 19 and once
        // through the DELETE action. Clearing the events makes each pass wait for its own
        // broadcast.
        for (Runnable delete : new Runnable[] {() -> menu(19, 1), () -> send("DELETE", url)}) {
            events.clear();
            menu(12, 1);
            await(url, DOWNLOADED);
            String path = cache.getItemPath(url);
            assertTrue(new File(path).exists());
            delete.run();
            host.waitFor(() -> events.contains("DELETED " + url));
            assertFalse(new File(path).exists());
            // The item stays tracked after deletion, back in READY and no longer persistent.
            assertEquals(READY, cache.getItem(url).state);
            assertFalse(cache.getItem(url).persistent);
        }
    }

    @Test
    public void aChangeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        launch();
        String url = remoteRow(4, 0);
        menu(12, 1);
        await(url, DOWNLOADED);
        File saved = host.app.getFileStreamPath(KEY);
        host.waitFor(() -> foreground().isForegroundStopped() && saved.exists());
        host.settle();
        // Deleting the file means its reappearance can only come from the next save.
        assertTrue(saved.delete());
        host.app.startService(new Intent("com.MileLix.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.waitFor(() -> shadowOf(host.app).peekNextStartedService() == null); // the saver runs; the main looper waits
        long deadline = System.currentTimeMillis() + 15000;
        // The saver writes off the main looper, so the file is polled in real time rather than by
        // settling.
        while (!read(saved).contains(url)) {
            assertTrue("timed out waiting for the saver", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        cache.setItemPersistent(url, false); // before the saver's reply is handled
        host.settle();
        // The item changed during the first save, so even a save that runs only on changes must
        // write again.
        host.app.startService(new Intent("com.MileLix.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        // A saved line holds state, persistent flag, two more fields and the URL, tab-separated,
        // e.g. "DOWNLOADED\ttrue\t0\tx.mp3\t" followed by the URL.
        host.waitFor(() -> read(saved).contains("DOWNLOADED\tfalse\t"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        String url = remoteRow(100, 10);
        menu(12, 1);
        await(url, DOWNLOADING);
        cache.selectCache("other.dat", false); // the live cache changes while the download runs
        File saved = host.app.getFileStreamPath(KEY);
        host.waitFor(() -> saved.exists() && foreground().isForegroundStopped() && notification() == null);
        String text = read(saved);
        // The finished download is written to KEY's file even though the live cache switched, and
        // it is not tracked in the newly selected cache.
        assertTrue(text.startsWith("DOWNLOADED\ttrue\t") && text.endsWith("\t" + url + "\n"));
        assertFalse(cache.isItemTracked(url));
    }

    @Test
    public void oldScreenCacheIsMergedOnceThenDeleted() throws Exception {
        File old = host.app.getFileStreamPath("Audio74327_cache.dat");
        Files.write(old.toPath(), "DOWNLOADED\ttrue\t0\tx.mp3\thttp://127.0.0.1:1/old.mp3\n".getBytes("UTF-8"));
        launch();
        // The old file's single persistent entry must be merged into the cache and the file then
        // deleted.
        host.waitFor(() -> cache.isItemTracked("http://127.0.0.1:1/old.mp3") && !old.exists());
        assertTrue(cache.getItem("http://127.0.0.1:1/old.mp3").persistent);
        // Rewriting the old file and restarting the screen must not merge again: the file stays
        // and its new entry is never tracked.
        Files.write(old.toPath(), "DOWNLOADED\ttrue\t0\ty.mp3\thttp://127.0.0.1:1/new.mp3\n".getBytes("UTF-8"));
        screen.pause().stop().restart().resume();
        host.settle();
        assertTrue(old.exists());
        assertFalse(cache.isItemTracked("http://127.0.0.1:1/new.mp3"));
    }

    @Test
    public void syncTaskForgetsARemovedFileAndMarksThePlayingRow() {
        launch();
        String url = remoteRow(4, 0);
        menu(12, 1);
        await(url, DOWNLOADED);
        assertTrue(new File(cache.getItemPath(url)).delete());
        AudioService audio = host.get(AudioService.class);
        ((ViewGroup) screen.get().recyclerView.getChildAt(0)).getChildAt(2).performClick();
        // After a click on the first row's third child, settling and moving the clock 200 ms let
        // playback begin, and the wait requires the service to report a stream.
        host.settle();
        host.advance(200);
        host.waitFor(audio::isStreaming);
        String live = audio.getCurrentItem().url;
        screen.pause().stop().restart().resume(); // the sync task runs when the cache service connects
        // Both must hold: the entry whose file was deleted is no longer downloaded, and the item
        // being played is marked STREAMING.
        host.waitFor(() -> !cache.isItemDownloaded(url) && cache.getItem(live).state == STREAMING);
    }
}
