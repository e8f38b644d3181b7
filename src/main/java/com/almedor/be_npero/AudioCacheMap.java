package com.almedor.be_npero;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: remote file key to its cache item. Status changes are told to the status
 * listener.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item for the key, or the empty item.
     */
    CacheItem getItem(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered here without a lookup.
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores an item for a key not yet present. A null key throws NullPointerException
     * from the map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    boolean isInCache(String key) {
        return getItem(key).cached;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status again neither writes nor notifies.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Stores the key's path. A file left at the key's former path is deleted, and the delete
     * listener is told.
     */
    void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // The old path is taken before it is replaced. Its file is deleted only when that path is
        // non-empty, differs from the new one and is a regular file.
        File old = new File(item.path);
        item.path = path;
        if (!old.getPath().isEmpty() && !old.getPath().equals(path) && old.isFile()) {
            boolean deleted = old.delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, old.getPath(), deleted);
            }
        }
    }

    /**
     * A new file path under the cache folder, keeping the key's file extension.
     */
    String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return new File(getCacheDir(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * The folder of the downloaded files, in the app's folder on external storage.
     */
    String getCacheDir() {
        // The path is fixed under the external storage root, and the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.almedor.be_npero/files/audio_cache").getAbsolutePath();
    }

    /**
     * Takes the other map's items, which replace this map's items under the same keys.
     */
    void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects.
        items.putAll(other.items);
    }

    void write(DataOutputStream out) throws IOException {
        // Record layout: the count, then per item fileName, path, cached, status name and
        // progress. read must keep the same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing. Items read are added to those already present and
        // replace any with the same fileName.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(item.fileName, item);
        }
    }
}
