/*
 * Receives track info for one audio item and fills the owner's track fields from it, using empty
 * strings when none arrived, then refreshes the owner's display and shows dialog 2 in place of
 * dialog 3.
 */
package com.daldanor.hm;

final class Audioplayer_1585926497_b67af570c7_TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1585926497_b67af570c7 owner;
	final AudioItem item;

	Audioplayer_1585926497_b67af570c7_TrackInfoCallback(Audioplayer_1585926497_b67af570c7 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.owner.removeDialog(3);
        owner.resetInfo();
        owner.trackPath = item.path;
        // A null trackInfo still marks the info as ready, just with blank artist, title and album.
        if (null != trackInfo)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackTitle = trackInfo.title;
            owner.trackAlbum = trackInfo.album;
        }
        else
        {
            owner.trackArtist = ""; //$NON-NLS-1$
            owner.trackTitle = ""; //$NON-NLS-1$
            owner.trackAlbum = ""; //$NON-NLS-1$
        }
        owner.trackComment = ""; //$NON-NLS-1$
        owner.trackName = item.name;
        owner.updateInfo();
        owner.trackInfoReady = true;
        owner.startInfoAnimation();
        owner.showDialog(2);
	}
}
