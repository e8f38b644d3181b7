package com.almedor.be_npero;

import android.widget.Toast;

/**
 * Run when track info could not be fetched. The activity's track info fields are left as they
 * were.
 */
final class Audio504307_TrackInfoError implements Runnable {
    final Audio504307 activity;
    
    Audio504307_TrackInfoError(final Audio504307 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast instead of the track info dialog.
        this.activity.removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
