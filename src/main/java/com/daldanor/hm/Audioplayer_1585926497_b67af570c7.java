package com.daldanor.hm;

/**
 * The other variant's player screen. Its callbacks, the Audioplayer_1585926497_b67af570c7_Track*
 * classes, keep their own fields: the load error in trackLoadError and the track information in
 * the track fields, which its dialog 2 and status line show.
 */
public class Audioplayer_1585926497_b67af570c7 extends AudioplayerActivity {
    String trackLoadError;
    String trackPath;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackName;
    boolean trackInfoReady;

    @Override
    String getLoadError() {
        return trackLoadError;
    }

    @Override
    TrackLoader.Listener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1585926497_b67af570c7_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585926497_b67af570c7_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1585926497_b67af570c7_TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1585926497_b67af570c7_TrackInfoErrorRunnable(this);
    }

    @Override
    void updateInfo() {
        setInfo(trackName, trackPath, trackArtist, trackTitle, trackAlbum, trackComment);
    }
}
