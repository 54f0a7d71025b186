package com.mivorio.dev868107.app1064654;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cache records of one cache file, keyed by URL. Every method is synchronized, because the
 * service, CacheSyncTask and the saver and updater threads all use the same map.
 * <p/>
 * Entries are kept in least recently used order. When a new entry would take the map over its
 * capacity, the oldest entry is dropped and its file deleted, which is reported to deleteListener.
 * Every change of an entry is reported to statusListener with the entry's state.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Marks a map that holds nothing. With no room, anything put into it is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Version written at the start of every cache file.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Directory of the cached files, shared by all maps. Maps are made without a Context, so it
     * is set by AudioCacheService when it is created.
     */
    private static volatile String cacheRoot = "";

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.entries = new LinkedHashMap<>(16, 0.75f, true);
    }

    static void setCacheRoot(String path) {
        cacheRoot = path;
    }

    /**
     * Reads a map written by write. The map has no listeners; state DOWNLOADING becomes QUEUED,
     * because no download can still be running for a record read back from a file.
     */
    static AudioCacheMap read(InputStream inputStream) throws IOException {
        final DataInputStream input = new DataInputStream(inputStream);
        final int version = input.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final int count = input.readInt();
        for (int i = 0; i < count; i++) {
            final String key = input.readUTF();
            final CacheItem item = CacheItem.createDefault();
            item.entryName = input.readUTF();
            item.flagged = input.readBoolean();
            item.size = input.readInt();
            item.state = CacheItem.CacheState.valueOf(input.readUTF());
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            cacheMap.entries.put(key, item);
        }
        return cacheMap;
    }

    /**
     * Writes the version, the entry count, then key, file name, flag, size and state name of each
     * entry, oldest first. The stream is flushed, not closed.
     */
    synchronized void write(OutputStream outputStream) throws IOException {
        final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(outputStream));
        output.writeInt(FILE_VERSION);
        output.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            final CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.entryName);
            output.writeBoolean(item.flagged);
            output.writeInt(item.size);
            output.writeUTF(item.state.name());
        }
        output.flush();
    }

    /**
     * Takes in the entries of other, which replace entries with the same key here; a replaced
     * entry flagged as cached passes its flag and file name to an unflagged one. The entries are
     * copied, so the two maps do not share records afterwards.
     */
    public void merge(AudioCacheMap other) {
        final List<String> keys = new ArrayList<>();
        final List<CacheItem> items = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                keys.add(entry.getKey());
                items.add(copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                final CacheItem replaced = entries.get(keys.get(i));
                if (replaced != null && replaced.flagged && !items.get(i).flagged) {
                    items.get(i).flagged = true;
                    items.get(i).entryName = replaced.entryName;
                }
                entries.put(keys.get(i), items.get(i));
            }
            trimToCapacity();
        }
    }

    public String getCachePath() {
        return cacheRoot;
    }

    public synchronized String getEntryName(String key) {
        final CacheItem item = entries.get(key);
        return item != null ? item.entryName : "";
    }

    /**
     * Absolute path of the key's file in the cache directory; "" when it has no entry or no name.
     */
    public synchronized String getEntryFilePath(String key) {
        final CacheItem item = entries.get(key);
        if (item == null || item.entryName == null || item.entryName.length() == 0) {
            return "";
        }
        return new File(getCachePath(), item.entryName).getAbsolutePath();
    }

    /**
     * True when the key has an entry flagged as cached, whether or not its file still exists.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = entries.get(key);
        return item != null && item.flagged;
    }

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or a default item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = entries.get(key);
        return item != null ? copyOf(item) : CacheItem.createDefault();
    }

    public synchronized CacheItem.CacheState getEntryState(String key) {
        final CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // Each setter creates the entry when the key has none, and reports a new entry or a changed
    // value to statusListener.

    public synchronized void setEntryState(String key, CacheItem.CacheState state) {
        final boolean created = !entries.containsKey(key);
        final CacheItem item = obtainItem(key);
        if (created || item.state != state) {
            item.state = state;
            reportStatus(key, item);
        }
    }

    public synchronized void setEntryFlag(String key, boolean flag) {
        final boolean created = !entries.containsKey(key);
        final CacheItem item = obtainItem(key);
        if (created || item.flagged != flag) {
            item.flagged = flag;
            reportStatus(key, item);
        }
    }

    public synchronized void setEntrySize(String key, int size) {
        final boolean created = !entries.containsKey(key);
        final CacheItem item = obtainItem(key);
        if (created || item.size != size) {
            item.size = size;
            reportStatus(key, item);
        }
    }

    public synchronized void setEntrySizeAndState(String key, int size, CacheItem.CacheState state) {
        final boolean created = !entries.containsKey(key);
        final CacheItem item = obtainItem(key);
        if (created || item.size != size || item.state != state) {
            item.size = size;
            item.state = state;
            reportStatus(key, item);
        }
    }

    public synchronized void setEntryFileName(String key, String name) {
        final boolean created = !entries.containsKey(key);
        final CacheItem item = obtainItem(key);
        if (created || !item.entryName.equals(name)) {
            item.entryName = name;
            reportStatus(key, item);
        }
    }

    /**
     * Returns a file name that no entry uses and that does not exist in the cache directory, such
     * as "a12.mp3". It keeps the extension of the URL's last path segment.
     */
    public synchronized String createEntryFileName(String key) {
        String extension = "";
        final String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            final int extensionIndex = segment.lastIndexOf('.');
            if (extensionIndex > 0 && extensionIndex < segment.length() - 1) {
                extension = segment.substring(extensionIndex);
            }
        }
        final Set<String> usedNames = new HashSet<>();
        for (CacheItem item : entries.values()) {
            usedNames.add(item.entryName);
        }
        final File directory = new File(getCachePath());
        int number = usedNames.size();
        String name;
        do {
            number++;
            name = "a" + number + extension;
        } while (usedNames.contains(name) || new File(directory, name).exists());
        return name;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            entries.put(key, item);
            trimToCapacity();
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond the capacity and deletes their files.
     */
    private void trimToCapacity() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            iterator.remove();
            final String name = entry.getValue().entryName;
            if (name.length() > 0) {
                final File file = new File(getCachePath(), name);
                if (file.exists()) {
                    final boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), success);
                    }
                }
            }
        }
    }

    private void reportStatus(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        final CacheItem copy = CacheItem.createDefault();
        copy.state = item.state;
        copy.flagged = item.flagged;
        copy.entryName = item.entryName;
        copy.size = item.size;
        return copy;
    }
}
