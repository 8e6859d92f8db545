package com.daldanor.hm;

/**
 * Receives the track information of a file, or null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
