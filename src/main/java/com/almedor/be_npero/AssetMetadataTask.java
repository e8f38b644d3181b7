/*
 * Reads the tags of an asset's audio file off the UI thread and hands them to the callback on the
 * UI thread. A source that cannot be set yields null tags.
 */
package com.almedor.be_npero;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset's audio file in the background.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackTags> {

    private final TrackTagsCallback callback;

    AssetMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the asset descriptor whether setDataSource succeeds or
        // throws; either failure returns null instead of reading tags.
        try (AssetFileDescriptor fd = files[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        return TrackTags.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // Runs on the UI thread, so the callback may update views directly; it receives null when
        // the source could not be set.
        callback.onTags(tags);
    }
}
