package com.daldanor.hm;

import java.io.Serializable;

/**
 * One URI of the cache: where its file goes, whether the file is there, and how its download is
 * going.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    String tempPath = "";
    boolean cached;
    int progress;
    State state = State.READY;

    /**
     * The item of a URI that the cache doesn't hold.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
