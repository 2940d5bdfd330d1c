/*
 * Keeps per-URL download entries (path, status, pinned flag and progress) in a concurrent map and
 * persists them in a versioned binary format. Setters create an entry on first use. Getters return
 * defaults for null or unknown keys ("" path, null status, an empty item), so callers need no null
 * checks. load and save wrap read and write around a private app file, and the loader, saver and
 * updater services use them to move maps between disk and AudioCacheService's registry. createPath
 * picks a download path under external storage that no existing file or entry claims.
 */
package com.dorvavex.bstgwanja;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by URL. Safe to use from the cache's worker
 * services; read and written in one format by the saver, loader and updater.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by write and checked by read; a file starting with any other value is rejected
     * with IOException.
     */
    private static final int FORMAT = 1;

    MapListener listener;
    CacheEventSink.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the entry on first use, so every setter also works for keys that were never loaded.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A null or unknown key yields CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    /** True when the entry's file was downloaded and is held. */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An entry counts as cached only when it is pinned and has a non-empty path; a DOWNLOADED
        // status alone is not enough.
        return item != null && item.pinned && item.path.length() > 0;
    }

    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : null;
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        item(key).status = status;
        // The listener is read once into a local, so a concurrent change to statusListener cannot
        // null it between the check and the call.
        CacheEventSink.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChange(key, status);
        }
    }

    public void setPath(String key, String path) {
        if (key != null) {
            // Null is stored as "", so the path that write passes to writeUTF is never null after
            // this setter.
            item(key).path = path != null ? path : "";
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            item(key).pinned = downloaded;
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            item(key).progress = progress;
        }
    }

    /** The folder on external storage that holds the downloads. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "bstgwanja/audio").getAbsolutePath();
    }

    /** A path in the directory, named after the key's file name, that no file or entry uses yet. */
    public synchronized String createPath(String key) {
        // Example: if fileNameOf gives "song.mp3?id=7", the query is cut to leave "song.mp3", base
        // "song" and extension ".mp3". If that name is taken, "song-1.mp3", "song-2.mp3" and so on
        // are tried.
        String name = AudioCacheService.fileNameOf(key);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.length() == 0) {
            name = "track";
        }
        // dot > 0 keeps a leading-dot name such as ".ogg" whole as the base with no extension,
        // which gives ".ogg-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A path is free only when no file exists there and no entry's path equals it. It counts
        // as used once an entry stores it with setPath.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /** Copies other's entries over this map's own. */
    public void merge(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            // Each entry of other is put keyed by its fileName and replaces an entry with the same
            // key; entries found only in this map stay.
            items.put(item.fileName, new CacheItem(item));
        }
    }

    /**
     * Reads the named cache file of the app's private files.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which load passes on to
        // its callers; try-with-resources closes the stream even when read fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    /** Writes this map to the named cache file of the app's private files. */
    void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // Layout: the format int, the entry count, then for each entry the key, the path and the
        // status name as modified UTF-8, followed by the pinned flag and the progress int. read
        // consumes the fields in exactly this order.
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    public void read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT) {
            throw new IOException("Unknown cache format");
        }
        // Counts down from the stored entry count, so a zero or negative count reads nothing.
        // Entries are added to what the map already holds.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so callers see one failure type
                // for a corrupt file.
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            items.put(item.fileName, item);
        }
    }
}
