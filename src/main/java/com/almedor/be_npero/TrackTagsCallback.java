package com.almedor.be_npero;

/**
 * Receives a file's tags, or null when they could not be read.
 */
interface TrackTagsCallback {
    /**
     * Called on the main thread from RemoteMetadataTask.onPostExecute.
     */
    void onTags(TrackTags tags);
}
