/*
 * Loads one cache index on the IntentService worker thread. The intent names the file; readMap
 * parses the app's private file of that name, the result is registered under the same name, and a
 * local broadcast reports LOADED, FILE_NOT_FOUND or ERROR. readMap is also used by
 * AudioCacheUpdater, which treats a missing file as an empty index.
 */
package com.almedor.be_npero;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME, registers it with AudioCacheService.registerCacheMap and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.almedor.be_npero.extra.";
    private static final String BROADCAST = "com.almedor.be_npero.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets no delete listener. An unknown status name makes valueOf throw
     * IllegalArgumentException, which is rethrown as IOException. FileNotFoundException from
     * openFileInput passes through unwrapped, so callers can tell a missing file apart.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Because the result starts as ERROR, a null or empty filename or an unreadable file still
        // broadcasts ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(filename, readMap(this, filename));
                result = "LOADED";
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is BROADCAST plus the result word, for example
        // com.almedor.be_npero.AudioCacheLoader.broadcast.LOADED. FILENAME can be null in the
        // ERROR case.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
