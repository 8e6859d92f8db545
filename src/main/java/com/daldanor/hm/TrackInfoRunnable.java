/*
 * Fills the activity's info fields from the audio item alone, with artist, album, year and lyrics
 * left empty. It then refreshes the info, marks it ready and shows dialog 2.
 */
package com.daldanor.hm;

final class TrackInfoRunnable implements Runnable {
    private final AudioplayerActivity activity;
    private final AudioItem item;
    
    TrackInfoRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetInfo();
        // The animation starts here before the fields are set, while TrackInfoCallback starts it
        // only after updateInfo().
        activity.startInfoAnimation();

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoLyrics = "";
        activity.infoDescription = item.description;

        activity.updateInfo();
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
