/*
 * Reads the artist, album and year tags of a remote audio file on a background thread with
 * MediaMetadataRetriever. It then hands the result to the callback on the main thread; the result
 * is null when the source cannot be opened.
 */
package com.almedor.be_npero;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file in the background.
 */
class RemoteMetadataTask extends AsyncTask<String, Void, TrackTags> {

    private final TrackTagsCallback callback;

    RemoteMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A source that cannot be set throws a RuntimeException, and
            // this task turns that into null tags.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        }
        catch (RuntimeException e) {
            return null;
        }
        // TrackTags.read releases the retriever itself, whether or not the tags could be read.
        return TrackTags.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTags(tags);
    }
}
