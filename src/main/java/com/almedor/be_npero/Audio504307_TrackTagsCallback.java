package com.almedor.be_npero;

/**
 * Fills the activity's track info for item from the tags read in the background, then opens the
 * dialog.
 */
final class Audio504307_TrackTagsCallback implements TrackTagsCallback {
    final Audio504307 activity;
    final AudioItem item;
    
    Audio504307_TrackTagsCallback(final Audio504307 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTags(final TrackTags tags) {
        // The progress dialog is closed before the track info dialog opens, so both are never on screen together.
        this.activity.removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);
        Audio504307.hideTrackInfoProgress(this.activity);
        // Title and description always come from the item, never from the tags.
        this.activity.trackInfoTitle = this.item.title;
        // With no tags, artist, album and year become empty strings instead of keeping the
        // previous track's values.
        if (tags != null) {
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because a tag lookup never supplies it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio504307.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Fields are filled and views refreshed before prepareTrackInfo and showDialog, so the
        // dialog opens with current data.
        Audio504307.prepareTrackInfo(this.activity);
        this.activity.showDialog(Audio504307.DIALOG_TRACK_INFO);
    }
}
