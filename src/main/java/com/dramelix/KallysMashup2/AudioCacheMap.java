package com.dramelix.KallysMashup2;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by the remote URI. The loader, saver and updater
 * services read and write it on their own threads, hence the concurrent map.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    CacheApi.CacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's items replace this map's items of the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem createItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Falls back to CacheItem.empty() for a URI that is not tracked.
     */
    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    void setStatus(String uri, CacheItem.ItemStatus status) {
        createItem(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    CacheItem.ItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * True when the URI has a downloaded file flagged for use.
     */
    boolean containsItem(String uri) {
        return getItem(uri).cached;
    }

    /**
     * True when the URI has an entry, whatever its state.
     */
    boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    String getFilePath(String uri) {
        return getItem(uri).fileName;
    }

    void setFilePath(String uri, String path) {
        createItem(uri).fileName = path;
    }

    void setFlag(String uri, boolean cached) {
        createItem(uri).cached = cached;
    }

    /**
     * The downloaded file of the URI in the shared cache, or "" where it has none.
     */
    static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.containsItem(uri) ? cache.getFilePath(uri) : "";
    }

    /**
     * The app's external music folder, so that the files go with the app.
     */
    String getDirectory() {
        return AndromoApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The URI's hash keeps two tracks with the same file name apart.
     */
    String createFilePath(String uri) {
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Cache file format: the item count, then per item its URI, file path, cached flag and status name.
     */
    void writeTo(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
        }
    }

    void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            items.put(uri, item);
        }
    }
}
