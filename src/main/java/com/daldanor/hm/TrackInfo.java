package com.daldanor.hm;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, title, album and year of an audio file.
 */
final class TrackInfo {
    final String artist;
    final String title;
    final String album;
    final String year;

    private TrackInfo(String artist, String title, String album, String year) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a file; null when it has none of them. Throws when the file can't be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && title == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(valueOf(artist), valueOf(title), valueOf(album), valueOf(year));
        } finally {
            retriever.release();
        }
    }

    private static String valueOf(String tag) {
        return tag == null ? "" : tag;
    }
}
