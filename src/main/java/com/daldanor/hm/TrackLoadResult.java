package com.daldanor.hm;

/**
 * The result of a track load: the path of the loaded file.
 */
final class TrackLoadResult {
    final String path;

    TrackLoadResult(String path) {
        this.path = path;
    }
}
