package com.almedor.be_npero;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
class TrackTags {
    String artist;
    String album;
    String year;

    /**
     * The tags of the retriever's data source; null when they cannot be read.
     */
    static TrackTags read(MediaMetadataRetriever retriever) {
        // A retriever whose source could not be set throws here, which gives null.
        try {
            TrackTags tags = new TrackTags();
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on both paths so the retriever is released whether or not the tags were read; a
            // failure to release is ignored and the tags read are still returned.
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException e) {
                // already released
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back as null from extractMetadata.
        return value != null ? value : "";
    }
}
