/*
 * Runs downloads on the IntentService's single worker thread, so requests are handled one after
 * another in arrival order. Each request is checked, fetched with HttpURLConnection and copied to
 * disk in 8 KiB reads. Every outcome goes out as a local broadcast that echoes the request's
 * extras. A cancel takes a shortcut: onStartCommand records the uri in a concurrent set at once on
 * the main thread, and the worker polls that set before starting and between reads. The queued
 * CANCEL intent clears the mark when its own turn comes.
 */
package com.almedor.be_npero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL intent stops the
 * download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.almedor.be_npero.extra.";
    private static final String BROADCAST = "com.almedor.be_npero.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.almedor.be_npero.FileDownloader.action.CANCEL";
    /**
     * Progress is broadcast after each further 64 KiB. With full 8192-byte reads that is every
     * eighth read, at 65536 bytes, 131072 bytes and so on.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Written from the main thread in onStartCommand and read on the worker thread, hence a set
     * backed by ConcurrentHashMap.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel is marked at once; it reaches onHandleIntent only after the download it stops
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel reaches this point only after every request queued before it. Clearing the mark
        // here lets a later request for the same uri download again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            send(broadcast(BROADCAST + "ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri)));
            return;
        }
        File file = new File(toPath);
        // A request still queued when its cancel arrived ends here without touching the network.
        if (cancelled.contains(fromUri)) {
            send(broadcast(BROADCAST + "CANCELLED", intent));
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, and no request is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(broadcast(BROADCAST + "DOWNLOADED", intent));
            return;
        }
        send(broadcast(BROADCAST + "DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Text/HTML; charset=utf-8" gives "text/html",
            // which is then matched against UNACCEPTABLE_MIME_TYPES. A missing header gives an
            // empty string.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                send(broadcast(BROADCAST + "ERROR", intent)
                        .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_refused_type, mimeType)));
                return;
            }
            // getContentLength is -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one read. The
                    // partial file is closed and deleted before CANCELLED is sent.
                    if (cancelled.contains(fromUri)) {
                        out.close();
                        file.delete();
                        send(broadcast(BROADCAST + "CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        send(broadcast(BROADCAST + "PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            send(broadcast(BROADCAST + "DOWNLOADED", intent));
        }
        catch (IOException e) {
            // Any IO failure, including a non-200 status, removes the file at toPath before ERROR
            // is sent.
            file.delete();
            send(broadcast(BROADCAST + "ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, e.getMessage())));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast carrying the request's extras back.
     */
    private static Intent broadcast(String action, Intent request) {
        // Copying every extra lets receivers match FROM_URI and TO_PATH to their request.
        return new Intent(action).putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
