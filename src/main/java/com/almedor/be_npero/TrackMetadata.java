package com.almedor.be_npero;

/**
 * A live stream's statistics, as its server's 7.html page gives them: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and song title, separated by commas.
 */
class TrackMetadata {

    /**
     * One shared instance with zero counts and an empty title, returned for every failed fetch.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The statistics in the page, or null when it holds none.
     */
    static TrackMetadata parse(String page) {
        // Tags are stripped first; the limit of 7 keeps commas inside the title:
        // "12,1,40,100,9,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a statistics page.
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            // The page's order is current, status, peak, max, unique, bitrate, which differs from
            // the fields' order.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e) {
            // Any non-integer count rejects the whole page.
            return null;
        }
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
