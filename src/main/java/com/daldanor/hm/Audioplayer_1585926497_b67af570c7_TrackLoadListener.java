/*
 * Listener tied to one audio item: a successful load is passed with that item to the owner's
 * performTrackLoad, while a failure may record its error text on the owner.
 */
package com.daldanor.hm;

final class Audioplayer_1585926497_b67af570c7_TrackLoadListener implements TrackLoader.Listener {

	final Audioplayer_1585926497_b67af570c7 owner;
	final AudioItem item;

	Audioplayer_1585926497_b67af570c7_TrackLoadListener(Audioplayer_1585926497_b67af570c7 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackLoadResult result) 
	{
		owner.performTrackLoad(item, result);
	}

	@Override
	public final void onLoadFailed(String error, int failureType) 
	{
		// Only FAILURE_NOT_DOWNLOADED and FAILURE_DOWNLOAD_ERROR update the owner's load error.
		// Any other value leaves it unchanged.
		if (failureType == TrackLoader.FAILURE_NOT_DOWNLOADED
				|| failureType == TrackLoader.FAILURE_DOWNLOAD_ERROR)
        {
            // Only the message is kept; failureType itself is not stored on the owner.
            owner.trackLoadError = error;
        }
	}
}
