package com.almedor.be_npero;

/**
 * Hands the remote info task's results for one item back to the activity. It holds the activity
 * for as long as the task keeps the listener.
 */
final class Audio504307_StreamInfoListener implements RemoteInfoTask.Listener {
    final Audio504307 activity;
    final AudioItem item;
    
    Audio504307_StreamInfoListener(final Audio504307 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only the unreadable and not-statistics errors keep the failed address in lastBadHtml;
        // every other code is ignored.
        switch (code) {
            case RemoteInfoTask.ERROR_NOT_STATISTICS:
            case RemoteInfoTask.ERROR_UNREADABLE: {
                this.activity.lastBadHtml = url;
            }
        }
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Metadata is shown for the item this listener was created with, not for any item selected
        // since.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
