/*
 * Callback told whenever a cache URI's download state changes.
 */
package com.daldanor.hm;

public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.State newState);
}
