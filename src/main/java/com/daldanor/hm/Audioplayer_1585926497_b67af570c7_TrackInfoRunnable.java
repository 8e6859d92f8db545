/*
 * Runnable that fills the owner's track fields for one item with its path and name and a blank
 * artist, title, album and comment, then marks the info ready and shows dialog 2.
 */
package com.daldanor.hm;

final class Audioplayer_1585926497_b67af570c7_TrackInfoRunnable implements Runnable {

	final Audioplayer_1585926497_b67af570c7 owner;
	final AudioItem item;

	Audioplayer_1585926497_b67af570c7_TrackInfoRunnable(Audioplayer_1585926497_b67af570c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run()
    {
        this.owner.removeDialog(3);
        
        // No track information available
        owner.resetInfo();
        // Here the animation starts before the fields are set and updateInfo runs.
        owner.startInfoAnimation();
        owner.trackPath = item.path;
        owner.trackArtist = ""; //$NON-NLS-1$
        owner.trackTitle = ""; //$NON-NLS-1$
        owner.trackAlbum = ""; //$NON-NLS-1$
        owner.trackComment = ""; //$NON-NLS-1$
        owner.trackName = item.name;
        owner.updateInfo();
        owner.trackInfoReady = true;
        
        owner.showDialog(2);
    }
}
