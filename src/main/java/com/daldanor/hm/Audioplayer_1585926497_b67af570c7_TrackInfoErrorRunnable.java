/*
 * Runnable that removes the owner's dialog 3 and shows a long toast, with the owner as context,
 * saying track information could not be obtained.
 */
package com.daldanor.hm;

import android.widget.Toast;

final class Audioplayer_1585926497_b67af570c7_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1585926497_b67af570c7 owner;

	Audioplayer_1585926497_b67af570c7_TrackInfoErrorRunnable(Audioplayer_1585926497_b67af570c7 owner) {
		this.owner = owner;
	}

	@Override
    public final void run()
    {
        this.owner.removeDialog(3);
        
        // Tell the user that the track information is unavailable
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
