/*
 * load either answers from the cache before returning, or registers a one-shot receiver and then
 * asks the cache to download. The listener may therefore be called inside load (cached file, or
 * download refused) or later from a broadcast. The receiver unregisters itself at the first
 * terminal broadcast for its URI. Success broadcasts name the URI in FROM_URI, while ERROR and
 * STATUS_CHANGE name it in FILE.
 */
package com.daldanor.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads a track through the audio cache: a cached file at once, else a download that it follows
 * through the AudioCache broadcasts about the track's URI.
 */
final class TrackLoader {
    /** The download ended in an error; the error is its message. */
    static final int FAILURE_DOWNLOAD_ERROR = -1;
    /** The download was cancelled; there is no error message. */
    static final int FAILURE_CANCELLED = -2;
    /** The cache refused the download, as it does with no network. */
    static final int FAILURE_NOT_DOWNLOADED = -3;

    private static final String BROADCAST_PREFIX = "com.daldanor.hm.AudioCache.broadcast.";

    interface Listener {
        void onLoaded(TrackLoadResult result);

        void onLoadFailed(String error, int failureType);
    }

    private final Context context;
    private final AudioCacheApi cache;

    TrackLoader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(AudioItem item, final Listener listener) {
        final String uri = item.path;
        // Two conditions must both hold: the cache records the URI as cached, and the file is
        // still on disk. A cache entry whose file is gone falls through to a fresh download.
        if (cache.isCached(uri) && new File(cache.getItemPath(uri)).exists()) {
            listener.onLoaded(new TrackLoadResult(cache.getItemPath(uri)));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action)
                        || (BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)) {
                    // Broadcasts for other URIs are ignored, and the receiver stays registered.
                    if (uri.equals(intent.getStringExtra("com.daldanor.hm.extra.FROM_URI"))) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onLoaded(new TrackLoadResult(intent.getStringExtra("com.daldanor.hm.extra.TO_PATH")));
                    }
                } else if (uri.equals(intent.getStringExtra("com.daldanor.hm.extra.FILE"))) {
                    if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onLoadFailed(intent.getStringExtra("com.daldanor.hm.extra.ERROR_MESSAGE"),
                                FAILURE_DOWNLOAD_ERROR);
                    } else if (CacheItem.State.CANCELLED.name().equals(intent.getStringExtra("com.daldanor.hm.extra.STATUS"))) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onLoadFailed(null, FAILURE_CANCELLED);
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        // Broadcasts carry CATEGORY_DEFAULT, and they match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before downloadItem, because LocalBroadcastManager picks its
        // receivers when a broadcast is sent.
        broadcastManager.registerReceiver(receiver, filter);
        // A false result means no download was started. The receiver is removed so it can't fire
        // later, and the listener gets the no_network text.
        if (!cache.downloadItem(uri, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onLoadFailed(context.getString(R.string.no_network), FAILURE_NOT_DOWNLOADED);
        }
    }
}
