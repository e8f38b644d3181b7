package com.almedor.be_npero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the index of the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one in use, and saves that file. The SAVED or ERROR
 * broadcast carries the request's extras back. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.almedor.be_npero.extra.";
    private static final String BROADCAST = "com.almedor.be_npero.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped with no broadcast at all.
        if (intent == null || !"com.almedor.be_npero.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The registered map is preferred, so the index in use stays in step. An unregistered
            // file is read from storage, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first, so a file at the key's former path is deleted. A map read here
            // has no delete listener to tell.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every request extra back, so the receiver can match KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
