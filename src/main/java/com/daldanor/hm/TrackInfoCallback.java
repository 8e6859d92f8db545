/*
 * Copies track details into the activity's info fields and shows the info dialog. It removes
 * dialog 3, resets the info, takes the title and description from the item, clears the lyrics,
 * refreshes the info, marks it ready, starts the animation and shows dialog 2.
 */
package com.daldanor.hm;

final class TrackInfoCallback implements TrackInfoListener{
    private final AudioplayerActivity activity;
    private final AudioItem item;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        activity.removeDialog(3);
        activity.resetInfo();

        activity.infoTitle = item.title;
        // With no track info, the artist, album and year are set to empty strings, so no stale
        // values from an earlier track remain.
        if(trackInfo != null){
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else{
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoLyrics = "";
        activity.infoDescription = item.description;

        activity.updateInfo();
        activity.infoReady = true;
        activity.startInfoAnimation();
        activity.showDialog(2);
    }
}
