package com.almedor.be_npero;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a live stream's statistics page (7.html at its server's root) in the background. A
 * failure is reported with onError and then empty metadata with onMetadata, so the track is shown
 * without statistics.
 */
class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> {

    interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int code);
    }

    /** the page cannot be had: not worth trying again */
    static final int ERROR_UNREADABLE = -1;
    /** the server was too slow this time */
    static final int ERROR_TIMEOUT = -2;
    /** the page holds no statistics: not worth trying again */
    static final int ERROR_NOT_STATISTICS = -3;

    private static final int TIMEOUT_MILLISECONDS = 10000;

    private final Listener listener;
    private String url;
    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes the worker's writes
     * visible there.
     */
    private int error;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Kept so onError can name the stream.
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // the statistics page is served to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_UNREADABLE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Stops early when cancelled; a cancelled task gets onCancelled instead of
                    // onPostExecute, so the listener hears nothing.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        page.write(buffer, 0, n);
                    }
                }
                TrackMetadata metadata = TrackMetadata.parse(page.toString("UTF-8"));
                // 0 means success; it is never passed to onError.
                error = (metadata == null) ? ERROR_NOT_STATISTICS : 0;
                return metadata;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (SocketTimeoutException e) {
            // Caught ahead of IOException, of which it is a subclass, so a slow server gets
            // ERROR_TIMEOUT rather than ERROR_UNREADABLE.
            error = ERROR_TIMEOUT;
        }
        catch (IOException e) {
            error = ERROR_UNREADABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, so the listener may touch views.
        if (metadata == null) {
            listener.onError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
