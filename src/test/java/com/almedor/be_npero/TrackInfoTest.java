/*
 * Checks the Track info entry of the context menu. For the live stream, the app reads a statistics
 * page from SampleServer; for an asset, it reads tags from the shadow metadata retriever.
 * trackInfo() selects entry 6 and waits, because a progress dialog comes first and the info dialog
 * appears only when the work is done. The server is started before each activity and closed after
 * each test, so every test gets a fresh server with its default fields.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The context menu's Track info: a live stream's statistics and an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live stream row's address; after an unreadable page, the activity is expected to keep it
     * in lastBadHtml.
     */
    private static final String STREAM = "http://localhost:8089/stream";
    private SampleServer server;
    private Host host;
    private Audio504307 activity;

    @Before
    public void start() throws Exception {
        server = new SampleServer();
        host = new Host();
        activity = host.start(null);
    }

    @After
    public void stop() {
        // Closing frees the port, so the next test's server can bind it.
        server.close();
    }

    private Dialog trackInfo(int row) throws InterruptedException {
        Host.select(activity, row, 6);
        // The latest dialog is first the progress dialog, so this waits until the latest one is a
        // showing AlertDialog.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so tests check visibility and text together.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aLiveStreamShowsItsTitleAndStatistics() throws Exception {
        Dialog dialog = trackInfo(3);
        // The stream's title gets the song title from the statistics page appended after a blank
        // line. The counts come from the same page: 5 listeners, 3 unique, peak 10, max 100 and
        // 128 kbps.
        assertEquals("Live Stream\n\nSong Title", text(dialog, R.id.title_text));
        String statistics = text(dialog, R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 10"));
        assertTrue(statistics.endsWith("Max listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void aPageThatCannotBeReadShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        server.statisticsCode = 404;
        Dialog dialog = trackInfo(3);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // After recreation, the new activity still holds the failed address in lastBadHtml, so
        // opening the dialog again shows only the title and statisticsRequests stays at 1.
        host.controller.recreate();
        host.run();
        activity = Host.layout(host.controller.get());
        assertEquals(STREAM, activity.lastBadHtml);
        assertEquals("Live Stream", text(trackInfo(3), R.id.title_text));
        assertEquals(1, server.statisticsRequests);
    }

    @Test
    public void anAssetShowsItsArtistAlbumAndYear() throws Exception {
        // Maps every file-descriptor data source to the key "asset", so the metadata added below
        // is found whichever asset file the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Sample Artist", text(dialog, R.id.artist_text));
        assertEquals("Sample Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A short tone in the app", text(dialog, R.id.description_text));
    }

    @Test
    public void aMissingAssetToasts() throws Exception {
        ((PlaylistAdapter) Host.rows(activity).getAdapter()).playlist.getItem(0).uri = "missing.ogg";
        Host.select(activity, 0, 6);
        assertEquals("Unable to get track info for Tone A", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The 500 ms delay keeps the task running when the progress dialog is cancelled.
        server.statisticsDelayMillis = 500;
        Host.select(activity, 3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        assertFalse(progress.isShowing());
        // Waiting past the delay lets the cancelled task end; the latest dialog must still be the
        // progress dialog, and showingTrackInfo must be false.
        Thread.sleep(1000);
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(activity.showingTrackInfo);
    }
}
