/*
 * Drives the playlist screen through Host and checks what it reports. It checks the playlist
 * manager's local broadcasts, the saved JSON file and the stored status. It also checks the rows
 * in the list, the refresh menu item and the shuffle and repeat preferences. The @Before receiver
 * collects every loaded, not-loaded and expanded broadcast into one list, so a test reads them in
 * arrival order. Each test then starts one or more activities and inspects that list, the
 * adapter's Playlist or the activity's SharedPreferences.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ImageView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playlist: loading, expanding, saving, refreshing, the play modes and sharing a row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Broadcast actions share this prefix; last() cuts it off so tests compare the short names.
     */
    private static final String PREFIX = "com.almedor.be_npero.Audio504307.PlaylistManager.broadcast.";
    /**
     * Filled on the main looper by the receiver below, in the order the broadcasts arrive; tests
     * clear it to look only at what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        new Host(); // this test's broadcast manager
        // An action filter alone does not match intents that carry categories, so CATEGORY_DEFAULT
        // is added as well to let intents carrying that category through.
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String last() {
        // Needs at least one broadcast, otherwise get(-1) throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    private static Playlist playlist(Audio504307 activity) {
        // Reaches the Playlist through the RecyclerView's adapter, so it is the same object the
        // rows are drawn from and changes made here act on the live screen.
        return ((PlaylistAdapter) Host.rows(activity).getAdapter()).playlist;
    }

    private static SharedPreferences prefs(Audio504307 activity) {
        // Mode and repeat preferences are stored in this file, not in the activity's default
        // preferences.
        return activity.getSharedPreferences("com.almedor.be_npero.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void onlineTheFirstStartExpandsAndSavesAndTheNextLoadsTheSavedCopy() throws Exception {
        // A fresh start with network but no saved file: the first broadcast reports NOT_FOUND, the
        // last is the expansion, and the stored status becomes SAVED.
        new Host().start(null);
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra("com.almedor.be_npero.PlaylistManager.extra.STATUS"));
        assertEquals("PLAYLIST_EXPANDED", last());
        assertEquals(ManagerStatus.SAVED, Audio504307_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A second activity in the same test finds the file the first one saved and loads it, with
        // all 4 rows.
        Audio504307 second = new Host().start(null);
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(4, Host.rows(second).getChildCount());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsStaleAndExpandedInstead() throws Exception {
        Audio504307 first = new Host().start(null);
        File file = first.getFileStreamPath("Audio504307_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 2 × 86,400,000 ms, which is 172,800,000 ms or two days,
        // so the copy is past the one-day limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Drops the first start's broadcasts so index 0 is the second start's status.
        broadcasts.clear();
        new Host().start(null);
        assertEquals("STALE", broadcasts.get(0).getStringExtra("com.almedor.be_npero.PlaylistManager.extra.STATUS"));
        assertEquals("PLAYLIST_EXPANDED", last());
    }

    @Test
    public void offlineTheRowsComeStraightFromTheArrays() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the rows are built without any manager broadcast. No file is
        // written and the refresh item is left out of the menu.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio504307 activity = new Host().start(null);
        assertEquals(4, Host.rows(activity).getChildCount());
        assertTrue(broadcasts.isEmpty());
        assertFalse(activity.getFileStreamPath("Audio504307_playlist.json").exists());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningMeanwhile() throws Exception {
        Host host = new Host();
        Audio504307 activity = host.start(null);
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        broadcasts.clear();
        // The spinner shows up as an action view on the refresh item while the work is queued;
        // host.run() finishes it, and the action view is removed again.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertEquals("PLAYLIST_EXPANDED", last());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsThePrefsAndThePlayOrder() throws Exception {
        Host host = new Host();
        Audio504307 activity = host.start(null);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs(activity).getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // a refreshed playlist keeps a shuffled order of its own
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Playlist playlist;
        int refreshes = 0;
        // A shuffle can come out as 0,1,2,3 by chance, so this refreshes again until the order
        // differs. It stops after at most 5 refreshes, because ++refreshes only runs while the
        // order is still the identity. Every pass checks that the order is a permutation of 4
        // distinct indices.
        do {
            activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
            host.run();
            playlist = playlist(activity);
            assertEquals(4, playlist.shuffleOrder.size());
            assertEquals(4, new HashSet<>(playlist.shuffleOrder).size());
        } while (playlist.shuffleOrder.equals(Arrays.asList(0, 1, 2, 3)) && ++refreshes < 5);
        assertNotEquals(Arrays.asList(0, 1, 2, 3), playlist.shuffleOrder);
        // Starting from the first shuffled index, MANUAL advance goes to shuffleOrder[1], not to
        // the next row number.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs(activity).getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Menu items set the same preferences as the indicator clicks; onPrepareOptionsMenu then
        // checks the items that match.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs(activity).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs(activity).getString("PLAYLIST_MODE", null));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theSequentialOrderWrapsOnlyWhenAllTracksRepeat() throws Exception {
        Playlist playlist = playlist(new Host().start(null));
        // Row 3 is the last of 4. Without ALL_TRACKS, moveNext returns false and stays there; with
        // it, 3 wraps to 0, and movePrevious from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shareSendsTheRowsTitleAndUrl() throws Exception {
        Audio504307 activity = new Host().start(null);
        // Row 2 is the remote file; entry 4 of its context menu starts an ACTION_SEND whose text
        // is "Listening to" followed by the title and the address.
        Host.select(activity, 2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Sample http://localhost:8089/sample.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
