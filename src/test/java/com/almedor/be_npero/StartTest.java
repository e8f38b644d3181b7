/*
 * Checks the first screen after a plain start: the toolbar title and the idle time and title
 * texts. It also checks that there are 4 rows, from "Tone A" to "Live Stream", and that the
 * playlist file has been saved.
 */
package com.almedor.be_npero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheToolbarTheControlsAndARowPerTrack() throws Exception {
        Audio504307 activity = new Host().start(null);

        assertEquals("Audio Player", activity.getActionBar().getTitle().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        RecyclerView rows = Host.rows(activity);
        assertEquals(4, rows.getChildCount());
        assertEquals("Tone A", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live Stream", ((TextView) rows.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        // The file exists only after a start with network, as in this default environment.
        assertTrue(activity.getFileStreamPath("Audio504307_playlist.json").exists());
    }
}
