/*
 * Saves a registered cache index to the app's private file of the same name, on the IntentService
 * worker thread. onStartCommand puts the service in the foreground before each request is queued.
 * onHandleIntent then writes the map and reports SAVED or ERROR in a local broadcast carrying the
 * filename. AudioCacheUpdater reuses startInForeground and writeMap for its own saves.
 */
package com.almedor.be_npero;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * file, and broadcasts SAVED or ERROR. It runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.almedor.be_npero.extra.";
    private static final String BROADCAST = "com.almedor.be_npero.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service started with startForegroundService in the foreground.
     */
    static void startInForeground(Service service) {
        // Every service that calls this posts the same notification id, icon and title on the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .build());
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file. Closing the stream at the end of the
     * try flushes the buffered bytes to the file.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for each start request, before the superclass queues the intent for
        // onHandleIntent, so the service is in the foreground while it writes.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Only a map already registered under this name is written. With no registered map, the
        // file is left untouched and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The filename is sent back so that receivers can tell which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
