/*
 * Tests playback under Robolectric by starting the activity through Host, tapping rows, clicking
 * the music controls and choosing menu entries. After each action the test lets Host deliver the
 * intents that were started, so AudioService acts before anything is asserted. Time is moved
 * forward on the main looper to see progress updates, pause blinking and track ends. Assertions
 * read both the screen's text and visibility and the service's state.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through the activity's rows, music controls and options menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio504307 activity;

    @Before
    public void start() throws Exception {
        // the assets play for 3 s; the remote file has no media info, so it cannot be opened
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor is turned into the source "asset", so this one entry gives each
        // asset a length of 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only the stream URL gets media info. The remote sample in row 2 has none, so opening it
        // fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/stream"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host();
        activity = host.start(null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each click may start service intents; running them here lets the service act before the
        // test asserts.
        host.run();
    }

    private void tapRow(int row) throws Exception {
        Host.rows(activity).getChildAt(row).performClick();
        host.run();
    }

    private static void wait(int milliseconds) {
        // Moves the main looper's clock forward and runs every message that falls due, such as
        // progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tapRow(0);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("audio_player", shadowOf(host.audio).getLastForegroundNotification().getChannelId());
        wait(2500);
        // 2500 ms is 2 whole seconds by TimeFormat's truncation, so "0:02"; the 3000 ms length
        // gives "0:03".
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.PlayerState.Paused, host.audio.getPlayerState());
        // While paused, the current time blinks; samples every 500 ms over 2 s must see exactly
        // two different visibilities.
        Set<Integer> visibilities = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            wait(500);
            visibilities.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, visibilities.size());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(shown(R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousChangeTheTrack() throws Exception {
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone B", host.audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", host.audio.getNowPlayingText());
    }

    @Test
    public void nextOnlyMovesTheCursorWhenTheServiceIsOnAnotherPlaylist() throws Exception {
        // A one-track asset playlist given straight to the service, so the service and the
        // activity hold different playlists.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[]{"x.ogg"}, new String[]{"X"}, new String[]{""}, new String[]{"ASSET"}).build();
        host.audio.setPlaylist(other);
        Playlist playlist = ((PlaylistAdapter) Host.rows(activity).getAdapter()).playlist;
        click(R.id.next);
        // The service stays idle and the activity's own playlist ends with its cursor at index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(host.audio.isIdle());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // This replaces the 3 s length with 100 s, so a seek to 75000 ms falls inside the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(100000, 0));
        tapRow(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000, true);
        // The label follows the drag at once: 75000 ms is 75 s, shown as "1:15", before the seek
        // itself is run.
        assertEquals("1:15", text(R.id.time_current));
        Host.idle();
        assertTrue(host.audio.getCurrentPosition() >= 75000);
    }

    @Test
    public void atATracksEndRepeatOneReplaysItAndRepeatAllWraps() throws Exception {
        // Each click moves the repeat mode on, as the comments on the clicks below show.
        click(R.id.indicator_repeat); // ONE_TRACK
        tapRow(1);
        // 3100 ms is just past the 3 s track's end, so the end-of-track handling has run.
        wait(3100);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone B", host.audio.getNowPlayingText());

        click(R.id.indicator_repeat); // ALL_TRACKS
        tapRow(3);
        wait(3100);
        // Running the host delivers the intents started at the wrap to the first track.
        host.run();
        assertEquals("Tone A", host.audio.getNowPlayingText());

        click(R.id.indicator_repeat); // OFF: the last track stops
        tapRow(3);
        wait(3100);
        // With repeat off, the last row's track ends and the service goes idle.
        assertTrue(host.audio.isIdle());
    }

    @Test
    public void theOptionsMenuStopsAndShares() throws Exception {
        tapRow(0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertTrue(host.audio.isIdle());
    }

    @Test
    public void aSourceThatCannotBeOpenedShowsTheError() throws Exception {
        // The remote sample has no media info, so the title shows the error and the service stays
        // idle.
        tapRow(2);
        assertEquals("Unable to play Remote Sample", text(R.id.track_title));
        assertTrue(host.audio.isIdle());
    }

    @Test
    public void aPlayIntentWithoutThePlaylistLoadsItAndThenPlays() throws Exception {
        // A fresh Host has no playlist in AudioService. The PLAY intent therefore carries a
        // PendingIntent that loads the playlist, and track 1 is played once it has loaded.
        Host fresh = new Host();
        Intent load = Audio504307_PlaylistManager.loadIntent(fresh.app, "Audio504307_playlist.json");
        fresh.app.startService(new Intent("com.almedor.be_npero.audio.action.PLAY", null, fresh.app, AudioService.class)
                .putExtra("com.almedor.be_npero.extra.TRACK_INDEX", 1)
                .putExtra("com.almedor.be_npero.extra.PLAYLIST_ID", "Audio504307/playlist_944441_702461_504307")
                .putExtra("com.almedor.be_npero.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(fresh.app, 7, load, 0)));
        fresh.run();
        assertTrue(fresh.audio.isPlaying());
        assertEquals("Tone B", fresh.audio.getNowPlayingText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra of 1 selects the second row, "Tone B", at launch.
        Audio504307 second = new Host().start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Tone B", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
    }
}
