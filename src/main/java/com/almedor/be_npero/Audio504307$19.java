package com.almedor.be_npero;

import android.widget.Toast;

final class Audio504307$19 implements Runnable {
    final Audio504307 this$0;
    
    Audio504307$19(final Audio504307 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
