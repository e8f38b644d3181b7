/*
 * Keeps an in-memory index of cached audio files, mapping each key (a remote URI) to a local path,
 * a status and a flag, and runs as both a bound and a started Android service. Downloads, index
 * loads and index saves are handed to other services through intents. Their results come back on
 * the local broadcast manager to four inner receivers, which update the current map and
 * re-broadcast this service's own events. The receivers and the public methods share the current
 * map, the static filename-to-map table, the in-flight download set and counter, and the save and
 * load markers. onCreate must run before anything broadcasts, because it sets broadcastManager.
 */
package com.almedor.be_npero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is held in cacheMap, set by selectFile. It tags every
     * download this service starts, and it is the default file for SAVE_CACHE and LOAD_CACHE
     * intents that carry no filename.
     */
    String currentFilename = "";
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so calling one before onCreate
     * throws a NullPointerException.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private long lastChangeTime; // lastChangeTime > lastSaveTime = unsaved change(s) exist
    private long lastSaveTime;
    /**
     * Time the current save was started, copied into lastSaveTime only when the saver confirms
     * that save.
     */
    private long saveStartTime;
    /**
     * Filename of the save now in progress, or "" when none. startSaving refuses to start a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load now in progress, or "" when none; loadFile will not start the same load
     * twice while it is set.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Static, so the table outlives a single service instance and can be reached through
     * getCacheMap without a reference to the service. It is created lazily and keyed by cache
     * filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns a map's delete result into a DELETED broadcast on success, or into an ERROR broadcast
     * carrying a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starting map, replaced by selectFile; its status listener is attached in onCreate, not here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Registers a cache map under the given filename in the shared static table.
     * Passing a null map removes the entry.
     * @param filename Filename of the AudioCache
     * @param map Map to register, or null to remove
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so no entry is ever keyed by "".
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A non-null map replaces any map already registered under the same name; a null
                // map removes the entry instead.
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Checks whether the given name has been marked as not found in the service preferences.
     * @param context Context in which the notFound preference exists
     * @param remotePath name being tested
     * @return T if the name is marked as not found, else F
     */
    static boolean isNotFound(Context context, String remotePath) {
        boolean res = false;
        // An empty name returns false without reading the preferences; a null remotePath throws a
        // NullPointerException here, so callers must pass a string.
        if (remotePath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag lives under "notfound_" plus the name in the "AudioCacheService"
                // preferences, the same key that markNotFound writes.
                res = prefs.getBoolean("notfound_" + remotePath, false);
            }
        }
        return res;
    }

    /**
     * Saves the contents of the cache index to disk if it has changed since the last time it was saved.
     */
    private void saveIfChanged() {
        // Saves under currentFilename; when that is still "", startSaving does nothing.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Starts the AudioCacheSaver service to save the cache to a file.
     * @param filename Filename of the cache file to write to.
     * @param map Map to save.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // A request for the file already being saved is dropped, not queued. For example, while
        // "a" is being saved another request for "a" does nothing. A request for "b" starts at
        // once and sets savingFilename to "b", so the later result for "a" no longer matches and
        // is ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is first put in the static table
            // under that name.
            registerCacheMap(filename, map);
            saveIntent.putExtra("com.almedor.be_npero.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so any change made while the save runs gets a
            // later timestamp.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * Marks a file as not found.
     * @param context Context in which the notFound preference will be modified
     * @param filename Filename to mark as not found
     */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are skipped. apply() writes the preference asynchronously, and the
        // change is visible to isNotFound straight away through the same SharedPreferences object.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no unsaved changes until a status
        // change, a load or a merge sets lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Returns the builder for the download notification, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; each caller overwrites only the content text, and PROGRESS events
        // also set the progress bar.
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate, or on Android O and later
            // the notification is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Number of downloads this service started and has not yet seen finish, be cancelled or fail.
     * Each of those results decrements it and clamps it at 0. Reaching 0 saves pending changes and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight; set back to null whenever it becomes empty, and isDownloading
     * treats null as empty.
     */
    private Set<String> pendingDownloads;
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding a key that is already present leaves the set unchanged.
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcasts an error not associated with a particular file.
     */
    final void broadcastError() {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the error as not tied to any key.
        sendIntent.putExtra("com.almedor.be_npero.extra.FILE", "");
        broadcastManager.sendBroadcast(sendIntent);
    }
    /**
     * Always saves the current map, under whatever filename is given.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }
    public final void updateProgress(String canonicalPath, int progress) {
        // cacheMap is null after onDestroy, and then the update is silently skipped.
        if (cacheMap != null) {
            cacheMap.setProgress(canonicalPath, progress);
        }
    }
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.DOWNLOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.almedor.be_npero.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.almedor.be_npero.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(sendIntent);
    }
    /**
     * If no map is registered under the name, a fresh empty map is created, registered and filled
     * by starting a load. Otherwise the registered map is adopted, and with mergeChanges the
     * current map's entries are merged into it. Either way currentFilename is switched at the end.
     */
    final void selectFile(String filename, boolean mergeChanges) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            // The old map is dropped without merging; the new one stays empty until the loader
            // reports LOADED.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Listeners are rebound because a map taken from the static table may still point at
            // the listeners of an earlier service instance.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = cacheStatusListener;
            // Skipped when the two are the same object, so a map is never merged into itself.
            if (mergeChanges && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }
    /**
     * Returns true when the key is already downloading, is already cached with its file present,
     * or a download was started. Returns false when there is no map, the URI is null or empty, or
     * there is no connectivity.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean playAfterDownload, final PendingIntent playIntent) {
        // Checked first, so a repeated request neither starts a second download nor raises
        // activeDownloads twice.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, or when the file recorded in the index no longer exists on disk,
            // control falls through and the file is downloaded again.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                // short circuit if we already have it and aren't overwriting
                final String cachedPath = cacheMap.getPath(fromUri);
                File f = new File(cachedPath);
                if (f.exists()) {
                    // Marked READY and announced as ALREADY_IN_CACHE, without starting any
                    // download or touching the notification.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.ALREADY_IN_CACHE");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.almedor.be_npero.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.almedor.be_npero.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(sendIntent);
                    return true;
                }
            }

            // Offline, nothing changes and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                String cacheDir = cacheMap.getCacheDir();
                File dir = new File(cacheDir);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result is ignored, and the call does nothing if the directory is already there.
                dir.mkdirs();
                String path = cacheMap.createPath(fromUri); // generate and store the new path for this key
                cacheMap.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.almedor.be_npero.extra.FROM_URI", fromUri);
                // The path is read back from the map after setPath, so the downloader gets the
                // path the map now holds.
                downloadIntent.putExtra("com.almedor.be_npero.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.almedor.be_npero.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.almedor.be_npero.extra.AUTOPLAY", playAfterDownload);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the current map or goes to AudioCacheUpdater.
                downloadIntent.putExtra("com.almedor.be_npero.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.almedor.be_npero.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.almedor.be_npero.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.almedor.be_npero.extra.OVERWRITE", false);
                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.almedor.be_npero.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                // Only a queued download counts. startForeground runs before the download service
                // is started, so the service is already in the foreground while it is queued.
                activeDownloads++;
                // The text stays empty until the first PROGRESS broadcast fills in the file name.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Uses the same notification id that PROGRESS updates post to, so those updates
                // replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Tracked after the intent is sent; a later request for the same key returns early
                // at the isDownloading check.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    final void loadFile(String filename) {
        // A load of the same file that is already in progress is not started again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.almedor.be_npero.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // The deferred load is now running, so it is cleared and not started a second time
            // after the next save.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.DELETED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.almedor.be_npero.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.almedor.be_npero.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(sendIntent);
    }
    public final void setFileFlag(String key, boolean flag) {
        // Silently skipped when cacheMap is null after onDestroy.
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }
    final void broadcastErrorFor(String fromUri, String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.almedor.be_npero.extra.ERROR_MESSAGE", message);
        sendIntent.putExtra("com.almedor.be_npero.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(sendIntent);
    }
    final boolean isDownloading(String fromUri) {
        // A null key or a null set counts as not downloading.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    public final boolean download(final String fromUri) {
        // Downloads without overwrite or autoplay; the result follows startDownload.
        return startDownload(fromUri, false, false, null);
    }
    public final boolean delete(final String fromUri) {
        // Returns false, and does nothing, when there is no map, the key is null or empty, the
        // device is offline, or the key is not in the cache.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()
                && cacheMap.isInCache(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The file is deleted in the background. Success clears the flag, sets READY
                    // and broadcasts DELETED; failure broadcasts an ERROR carrying the path.
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true; // started deleting
                } else { // file is already gone
                    // Index state is brought in line with the disk, and no DELETED broadcast is
                    // sent.
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            } // else no path is recorded; treated as deleted
            // True both when deletion started and when there was no file to delete.
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            // Falls back to CacheItem.empty() when cacheMap is null after onDestroy.
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    /**
     * Delegates to hasItem; false when there is no map.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * Delegates to the map's isInCache; false when there is no map.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        // An empty string, not null, when there is no map.
        return "";
    }

    /**
     * Sent when the index for this filename has been loaded, or another file has been merged into
     * the current one.
     */
    final void broadcastLoaded(String filename) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.LOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.almedor.be_npero.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);
    }
    /**
     * Used for both saver and loader cancellations, with the filename of the cancelled operation.
     */
    final void broadcastCancelled(String filename) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.almedor.be_npero.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Every status change in the current map marks the index as changed, broadcasts STATUS_CHANGE
     * with the status's enum name, and then calls statusListener if one is set. A null status
     * throws a NullPointerException at status.name().
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.STATUS_CHANGE");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra("com.almedor.be_npero.extra.STATUS", status.name());
            sendIntent.putExtra("com.almedor.be_npero.extra.FILE", key);
            broadcastManager.sendBroadcast(sendIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional extra listener; while it is null, only the broadcast is sent.
     */
    private AudioCacheApi.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receiver registration below and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaced when missing or when it is the shared AudioCacheMap.EMPTY instance, so the
        // status listener is never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here because the field initializer only supplies the delete listener.
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.be_npero.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almedor.be_npero.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almedor.be_npero.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almedor.be_npero.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almedor.be_npero.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.be_npero.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almedor.be_npero.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almedor.be_npero.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight once the receiver is freshly registered, so the marker
                // starts empty.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.be_npero.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almedor.be_npero.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almedor.be_npero.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almedor.be_npero.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.be_npero.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almedor.be_npero.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almedor.be_npero.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is nulled, because startSaving needs the map. The saver's result
        // cannot arrive here, since its receiver was unregistered above.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map stays in the static table and may be adopted
            // by a later instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Expects an intent that carries an action; a null intent or null action throws a
     * NullPointerException on the first line.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.almedor.be_npero.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.almedor.be_npero.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename whenever one is set.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                       filename = currentFilename;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.almedor.be_npero.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save always runs.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.almedor.be_npero.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.almedor.be_npero.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.almedor.be_npero.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almedor.be_npero.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.almedor.be_npero.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.almedor.be_npero.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.almedor.be_npero.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver work.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Handles downloader results. A result applies to the current map when its cache-file tag
     * matches currentFilename or the current map already holds the key. DOWNLOADED results tagged
     * with another file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.almedor.be_npero.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, or when the download was started while another cache
            // file was current.
            final boolean useCurrentFile = (filename != null && filename.equals(currentFilename));
            if ("com.almedor.be_npero.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
                // A matching tag or a known key is required, so downloads that belong to neither
                // are ignored here.
                if (fromUri != null && fromUri.length() > 0 && (useCurrentFile || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.almedor.be_npero.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Also tracks downloads this instance did not start itself, such as ones
                    // running after the service was recreated.
                    trackDownload(fromUri);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.almedor.be_npero.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.almedor.be_npero.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(sendIntent);
                }
            } if ("com.almedor.be_npero.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (useCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.almedor.be_npero.extra.TO_PATH");
                        // A finished download sets the flag to true and the status to DOWNLOADED,
                        // the reverse of what a delete does.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.almedor.be_npero.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.almedor.be_npero.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before the key is removed below, since isDownloading would
                        // return false afterwards.
                        boolean adjustDownloadCount = useCurrentFile || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // At zero in-flight downloads, changes are saved and the foreground
                        // notification is removed. For example, with two downloads active, the
                        // first DOWNLOADED leaves 1; the second drops it to 0, which saves and
                        // leaves the foreground.
                        if (adjustDownloadCount) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the result is forwarded as well. When the current
                    // map also holds the key, both the update above and the forward happen.
                    if (!useCurrentFile) {
                        final String toPath = intent.getStringExtra("com.almedor.be_npero.extra.TO_PATH");

                        // hand the download to AudioCacheUpdater for the cache file it belongs to
                        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        final Intent updateIntent = new Intent(
                                "com.almedor.be_npero.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        if (intent != null) {
                            // All of the downloader's extras are copied first, and then the cache
                            // filename, KEY and PATH are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.almedor.be_npero.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.almedor.be_npero.extra.KEY", fromUri);
                        updateIntent.putExtra("com.almedor.be_npero.extra.PATH", toPath);
                        // Uses the outer service as the context, because this receiver's own
                        // context parameter is not used for starting services.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.almedor.be_npero.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCurrentFile || cacheMap.hasItem(fromUri))) {
                    final long bytes = intent.getLongExtra("com.almedor.be_npero.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.almedor.be_npero.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.almedor.be_npero.extra.TO_PATH");
                    // Shows only the last path segment, for example "/data/cache/abc.mp3" becomes
                    // "abc.mp3". A backslash is tried only when there is no slash, and a path with
                    // neither separator is shown whole.
                    String filenameToDisplay = "";
                    if (path != null) {
                        filenameToDisplay = path;
                        int index = filenameToDisplay.lastIndexOf('/');
                        if (index < 0) {
                            index = filenameToDisplay.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filenameToDisplay = filenameToDisplay.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameToDisplay)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();
                    // Posts under the foreground notification's id, so the running notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.almedor.be_npero.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only downloads that match the current file or are still tracked lower the
                    // counter, which stays in step with the increments made in startDownload.
                    if (useCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.almedor.be_npero.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.almedor.be_npero.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (useCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.almedor.be_npero.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with its key; otherwise the generic error is
                    // sent, and that one carries an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (useCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // onReceive()
    } // FileDownloaderReceiver

    /**
     * Handles AudioCacheUpdater results, which report on downloads that were forwarded for a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.be_npero.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.almedor.be_npero.extra.KEY");
                // Without a key the result cannot be matched, so it is ignored.
                if (key == null || key.length() <= 0) {
                    return; // no key given
                }
                final String path = intent.getStringExtra("com.almedor.be_npero.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.almedor.be_npero.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.almedor.be_npero.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only the in-flight bookkeeping depends
                // on whether the key is still tracked.
                boolean adjustDownloadCount = isDownloading(key);
                if (adjustDownloadCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.almedor.be_npero.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.almedor.be_npero.extra.KEY");
                // Untracked keys are ignored, so the counter is never lowered twice for one
                // download.
                if (key == null || key.length() <= 0 || !isDownloading(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.almedor.be_npero.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.almedor.be_npero.extra.KEY");
                // Same rule as for cancellation: only tracked keys change the bookkeeping.
                if (key == null || key.length() <= 0 || !isDownloading(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Acts only on results for the file named in savingFilename; results for any other name are
     * stale and ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.be_npero.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set when the saver confirms, to the time the save started, so
                    // changes made during the save still compare as later and are saved next time.
                    lastSaveTime = saveStartTime;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.almedor.be_npero.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.almedor.be_npero.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(sendIntent);
                    // Cleared so that the next startSaving for this file is accepted.
                    savingFilename = "";
                    // A load that was waiting for the save starts now that the save has ended.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.almedor.be_npero.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and the next check saves them.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.almedor.be_npero.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also keeps the changes marked unsaved.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        } // onReceive()
    } // AudioCacheSaverReceiver

    /**
     * Handles loader results, either a normal load of the current file or a merge-and-delete of
     * another file into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almedor.be_npero.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose file is folded into the current map and
                    // then removed.
                    final boolean wasMerged = intent.getBooleanExtra("com.almedor.be_npero.extra.MERGE_AND_DELETE", false);
                    if (wasMerged) {
                        boolean merged = false;
                        // Merging applies only to a file other than the current one whose map is
                        // present in the static table.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // merge the current map into the loaded one and make it current
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // and that map is then registered under the current name. For
                                    // example, current "a" holding x plus loaded "b" holding y
                                    // gives one map with x and y, stored as "a".
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                // then go ahead and delete the input file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // The source file is deleted in the background, and the result is
                                // not reported.
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is not reported
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                merged = true;
                                // Marks the merged source as not found and drops its table entry,
                                // so isNotFound reports it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (merged) {
                            // Marked as changed so that the next save writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Merging keeps changes made to the current map while the load was
                        // running. If the table now holds a different map for this file, the
                        // current entries are merged into it.
                        selectFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Marked as changed so that the next save writes the loaded map back out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.almedor.be_npero.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                // Only the load in progress is reported as cancelled; other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.almedor.be_npero.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                final boolean wasMerged = intent.getBooleanExtra("com.almedor.be_npero.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked not found, and no error is broadcast.
                if (wasMerged) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.almedor.be_npero.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.almedor.be_npero.extra.FILENAME");
                final boolean wasMerged = intent.getBooleanExtra("com.almedor.be_npero.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are silent; only a failed normal load of the file in
                // progress is reported.
                if (!wasMerged) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        } // onReceive()
    } // AudioCacheLoaderReceiver
}
