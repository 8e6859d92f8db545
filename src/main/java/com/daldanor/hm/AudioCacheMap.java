package com.daldanor.hm;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache by URI, at most the capacity given to the constructor; past it the least
 * recently used item is dropped, and its file deleted when it was cached. The key is the absolute
 * path of the directory that the downloads go to, fixed when the map is made and saved with it.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    interface FileDeleteListener
    {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    transient StatusListener statusListener;
    transient FileDeleteListener deleteListener;

    private final int capacity;
    private final String key;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, FileDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // java.io.tmpdir is the app's cache directory on Android.
        this.key = new File(System.getProperty("java.io.tmpdir"), "audio_cache_" + UUID.randomUUID()).getAbsolutePath();
    }

    String getKey()
    {
        return key;
    }

    /**
     * Takes in the other map's items; an item that both hold takes the other's.
     */
    synchronized void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;

        synchronized(other)
        {
            otherItems = new LinkedHashMap<>(other.items);
        }

        items.putAll(otherItems);
        trim();
    }

    synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);

        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String fromUri)
    {
        return getItem(fromUri).cached;
    }

    synchronized CacheItem.State getState(String fromUri)
    {
        return getItem(fromUri).state;
    }

    /**
     * Makes the item when the map doesn't hold it yet; each change is reported to statusListener.
     */
    synchronized void setState(String fromUri, CacheItem.State state)
    {
        CacheItem item = items.get(fromUri);
        boolean isNew = item == null;

        if(isNew)
        {
            item = new CacheItem();
            item.path = new File(key, fileNameOf(fromUri)).getAbsolutePath();
            items.put(fromUri, item);
        }

        if(isNew || item.state != state)
        {
            item.state = state;

            if(statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, state);
            }
        }

        if(isNew)
        {
            trim();
        }
    }

    synchronized void setFlag(String fromUri, boolean isCached)
    {
        CacheItem item = items.get(fromUri);

        if(item != null)
        {
            item.cached = isCached;
        }
    }

    synchronized void setProgress(String fromUri, int progress)
    {
        CacheItem item = items.get(fromUri);

        if(item != null)
        {
            item.progress = progress;
        }
    }

    synchronized void setProgress(String fromUri, int progress, CacheItem.State state)
    {
        setState(fromUri, state);
        setProgress(fromUri, progress);
    }

    /**
     * The file of the item in the key directory, or "" for a URI that the map doesn't hold.
     */
    synchronized String getItemPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    synchronized String createTempPath(String fromUri)
    {
        return new File(key, fileNameOf(fromUri) + ".part").getAbsolutePath();
    }

    synchronized void setTempPath(String fromUri, String tempPath)
    {
        CacheItem item = items.get(fromUri);

        if(item != null)
        {
            item.tempPath = tempPath;
        }
    }

    synchronized String getTempPath(String fromUri)
    {
        return getItem(fromUri).tempPath;
    }

    /**
     * The last part of the URI, made safe as a file name, after a hash of the whole URI so that two
     * URIs ending alike get two files: "http://host/a/song.mp3" gives "1a2b3c4d_song.mp3".
     */
    private static String fileNameOf(String fromUri)
    {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

        while(items.size() > capacity && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = iterator.next();

            iterator.remove();

            CacheItem item = eldest.getValue();

            if(item.cached && item.path.length() > 0)
            {
                boolean result = new File(item.path).delete();

                if(deleteListener != null)
                {
                    deleteListener.onFileDeleted(eldest.getKey(), item.path, result);
                }
            }
        }
    }

    // The saver writes the map on its own thread while the service changes it.
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
}
