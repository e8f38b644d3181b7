/*
 * Opens the track info dialog for an item without reading any tags: title and description come
 * from the item, and artist, album, year and shoutcast are blank.
 */
package com.almedor.be_npero;

final class Audio504307_UntaggedTrackInfo implements Runnable {
    final Audio504307 activity;
    final AudioItem item;
    
    Audio504307_UntaggedTrackInfo(final Audio504307 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is closed first, so it is never on screen together with the track
        // info dialog.
        this.activity.removeDialog(Audio504307.DIALOG_GETTING_TRACK_INFO);
        Audio504307.hideTrackInfoProgress(this.activity);
        Audio504307.prepareTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio504307.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio504307.DIALOG_TRACK_INFO);
    }
}
