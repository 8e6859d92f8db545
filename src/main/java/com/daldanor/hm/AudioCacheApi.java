package com.daldanor.hm;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the components that bind it.
 */
public interface AudioCacheApi
{
    /**
     * Returns false when the item can't be downloaded: no URI, no current map, or no network.
     */
    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getTempPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.State state);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemFlag(String fromUri, boolean isCached);
}
