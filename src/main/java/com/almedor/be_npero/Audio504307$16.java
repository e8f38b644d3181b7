package com.almedor.be_npero;

final class Audio504307$16 implements RemoteInfoTask.Listener {
    final Audio504307 this$0;
    final AudioItem val$item;
    
    Audio504307$16(final Audio504307 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String html, final int n) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Metadata is shown for the item this listener was created with, not for any item selected
        // since.
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
}
