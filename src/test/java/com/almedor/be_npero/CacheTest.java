/*
 * Tests the download cache end to end under Robolectric. Each test runs against a local
 * SampleServer and a Host that binds the app's services and delivers the intents they start. The
 * tests drive downloads either from the context menu of row 2 or by starting AudioCacheService
 * directly with its action intents. A local receiver records every cache broadcast, and the STATUS
 * extra of each status change in order, so tests can check both the sequence of states and the
 * last event. Files on disk, the cache index and the service's own queries are checked after each
 * step.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Downloads into the cache from the row's context menu and through the cache service's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the actions AudioCacheService accepts. The one below is the prefix of the
     * broadcasts it sends.
     */
    private static final String ACTION = "com.almedor.be_npero.AudioCache.action.";
    private static final String BROADCAST = "com.almedor.be_npero.AudioCache.broadcast.";
    /**
     * A fresh server is made for each test and closed after it, so settings such as
     * fileDelayMillis or fileType never carry over.
     */
    private SampleServer server;
    private Host host;
    /**
     * Filled by the receiver on the main thread, in the order the broadcasts arrive.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = new SampleServer();
        host = new Host();
        // Every data source reports a length of 3000 ms, so a cached or remote file can be
        // prepared for playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATUS_CHANGE");
        for (String action : new String[]{"ERROR", "LOADED", "DELETED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        // CATEGORY_DEFAULT is listed so that broadcasts carrying that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status changes add to statuses; every broadcast, status changes included,
                // is kept in broadcasts.
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra("com.almedor.be_npero.extra.STATUS"));
                }
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.close();
    }

    private File cachedFile() {
        // The path the cache service uses for the sample file. Tests check its existence and
        // length rather than the service's flags alone.
        return new File(host.cache.getCachePath(SampleServer.FILE));
    }

    private Intent command(String action) {
        // An explicit intent to AudioCacheService naming the sample file as the one to act on.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtra("com.almedor.be_npero.extra.FROM_URI", SampleServer.FILE);
    }

    @Test
    public void downloadFetchesTheFileSavesTheIndexAndTheNextStartReloadsIt() throws Exception {
        Audio504307 activity = host.start(null);
        Host.select(activity, 2, 12);
        host.run();
        // The exact order matters: queued, then downloading, then downloaded, with nothing in
        // between.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(SampleServer.SAMPLE.length, cachedFile().length());
        // The cache index is written into the app's private files directory.
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());
        // After the download the row's menu offers group 19, the entry the delete test selects,
        // and no longer group 12, the one that started this download.
        assertTrue(Host.has(Host.contextMenu(activity, 2), 19));
        assertFalse(Host.has(Host.contextMenu(activity, 2), 12));

        // A second Host clears the registered cache maps as a new process would, so isInCache can
        // only be true if the saved index was reloaded at start.
        Host next = new Host();
        next.start(null);
        assertTrue(next.cache.isInCache(SampleServer.FILE));
    }

    @Test
    public void theScreenStartsTheCacheServiceAsWellAsBindingItSoThatADownloadOutlivesIt() {
        Robolectric.buildActivity(Audio504307.class).setup();
        List<String> started = new ArrayList<>();
        // Drains every intent the activity started, recording each as its service's short class
        // name and action.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        // Robolectric lists a bound intent among the started ones too: one START is the start, one the bind
        assertEquals(2, Collections.frequency(started, ".AudioCacheService " + ACTION + "START"));
    }

    @Test
    public void playAndCacheDownloadsAndThenPlaysTheCachedFile() throws Exception {
        Audio504307 activity = host.start(null);
        Host.select(activity, 2, 11);
        host.run();
        assertTrue(host.cache.isInCache(SampleServer.FILE));
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote Sample", host.audio.getNowPlayingText());
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        // Delaying the server's answer gives the cancel entry time to arrive before the download
        // completes.
        server.fileDelayMillis = 500;
        Audio504307 activity = host.start(null);
        Host.select(activity, 2, 12);
        Host.select(activity, 2, 13);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, host.cache.getItem(SampleServer.FILE).status);
        assertFalse(host.cache.isInCache(SampleServer.FILE));
        assertFalse(cachedFile().exists());
    }

    @Test
    public void deleteDownloadRemovesTheFileAndTheCachedFlag() throws Exception {
        Audio504307 activity = host.start(null);
        Host.select(activity, 2, 12);
        host.run();
        File file = cachedFile();
        Host.select(activity, 2, 19);
        // Deletion finishes off the main thread, so the test polls instead of asserting at once.
        Host.await(() -> !file.exists() && !host.cache.isInCache(SampleServer.FILE));
        assertEquals(BROADCAST + "DELETED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aServerAnsweringHtmlIsRefused() throws Exception {
        // The server labels the file as HTML; the download must be refused with an ERROR broadcast
        // naming the file, and nothing may be left on disk.
        server.fileType = "text/html";
        Audio504307 activity = host.start(null);
        Host.select(activity, 2, 12);
        host.run();
        assertEquals(CacheItem.Status.ERROR, host.cache.getItem(SampleServer.FILE).status);
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().equals(BROADCAST + "ERROR")
                && "Download refused: the server sent text/html".equals(b.getStringExtra("com.almedor.be_npero.extra.ERROR_MESSAGE"))
                && SampleServer.FILE.equals(b.getStringExtra("com.almedor.be_npero.extra.FILE"))));
        assertFalse(cachedFile().exists());
    }

    @Test
    public void theCacheServiceIntentsWorkWhenSentDirectly() throws Exception {
        // The index is selected and loaded first, as the activity would, before the intents are
        // sent without any screen.
        host.cache.selectFile("audio_cache.dat", false);
        host.run();
        host.app.startService(command("DOWNLOAD"));
        host.run();
        assertTrue(host.cache.isInCache(SampleServer.FILE));
        // a file already in the cache is not downloaded again, and leaves no download notification
        host.app.startService(command("DOWNLOAD"));
        host.run();
        // A DOWNLOAD for a file already cached only takes the service out of the foreground.
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        File index = host.app.getFileStreamPath("audio_cache.dat");
        // Deleting the index first shows that SAVE_CACHE writes it anew.
        assertTrue(index.delete());
        host.app.startService(command("SAVE_CACHE"));
        host.run();
        assertTrue(index.exists());

        // LOAD_CACHE is checked by its broadcast, which must be the last one received.
        host.app.startService(command("LOAD_CACHE"));
        host.run();
        assertEquals(BROADCAST + "LOADED", broadcasts.get(broadcasts.size() - 1).getAction());

        File file = cachedFile();
        host.app.startService(command("DELETE"));
        host.run();
        Host.await(() -> !file.exists() && !host.cache.isInCache(SampleServer.FILE));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsBeingWrittenIsSavedTheNextTime() throws Exception {
        host.cache.selectFile("audio_cache.dat", false);
        host.run();
        host.cache.saveCache("audio_cache.dat");
        // The saver's intent is handled directly, so the index write happens before the status
        // change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The 2 ms pause places the status change strictly after that write.
        Thread.sleep(2);
        host.cache.setStatus(SampleServer.FILE, CacheItem.Status.STOPPED);
        Host.idle();
        File index = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue(index.delete());
        // With ONLY_IF_CHANGED the index is written only when there are unsaved changes; its
        // reappearance shows the later change still counted as unsaved.
        host.app.startService(command("SAVE_CACHE").putExtra("com.almedor.be_npero.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(index.exists());
    }

    @Test
    public void theActivitysOwnCacheFileIsMergedAndDeleted() throws Exception {
        // Builds the per-activity cache file an older layout would have left, holding one stopped
        // item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://localhost:8089/old.ogg", CacheItem.Status.STOPPED);
        AudioCacheSaver.writeMap(host.app, "Audio504307_cache.dat", old);
        File file = host.app.getFileStreamPath("Audio504307_cache.dat");
        host.start(null);
        assertTrue(host.cache.isCached("http://localhost:8089/old.ogg"));
        // Merging happens at start, but the old file is removed in the background.
        Host.await(() -> !file.exists());
        // After the delete, the service reports the per-activity file as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio504307_cache.dat"));
    }
}
