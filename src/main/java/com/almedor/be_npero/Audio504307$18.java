package com.almedor.be_npero;

final class Audio504307$18 implements Runnable {
    final Audio504307 this$0;
    final AudioItem val$item;
    
    Audio504307$18(final Audio504307 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback that shows the track info with only the title and description of the item, all
        // tag fields empty.
        this.this$0.removeDialog(3);
        Audio504307.hideTrackInfoProgress(this.this$0);
        // Unlike the tag callback, this path prepares the track info before setting the fields.
        Audio504307.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio504307.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
