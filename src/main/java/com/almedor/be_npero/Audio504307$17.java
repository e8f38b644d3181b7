package com.almedor.be_npero;

final class Audio504307$17 implements TrackTagsCallback {
    final Audio504307 this$0;
    final AudioItem val$item;
    
    Audio504307$17(final Audio504307 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTags(final TrackTags tags) {
        // Dialog 3 is closed before dialog 2 opens, so both are never on screen together.
        this.this$0.removeDialog(3);
        Audio504307.hideTrackInfoProgress(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no tags, artist, album and year become empty strings instead of keeping the
        // previous track's values.
        if (tags != null) {
            this.this$0.trackInfoArtist = tags.artist;
            this.this$0.trackInfoAlbum = tags.album;
            this.this$0.trackInfoYear = tags.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because a tag lookup never supplies it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio504307.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Fields are filled and views refreshed before prepareTrackInfo and showDialog(2), so the
        // dialog opens with current data.
        Audio504307.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
