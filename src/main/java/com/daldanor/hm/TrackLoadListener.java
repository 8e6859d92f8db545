/*
 * Passes track loader results to the activity. A successful load goes to performTrackLoad together
 * with this listener's item, and a failure can store its error message on the activity.
 */
package com.daldanor.hm;

final class TrackLoadListener implements TrackLoader.Listener {
    private final AudioplayerActivity activity;
    private final AudioItem item;
    
    TrackLoadListener(AudioplayerActivity activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackLoadResult results) {
        activity.performTrackLoad(item, results);
    }

    @Override
    public final void onLoadFailed(String error, int failureType){
        // Only FAILURE_NOT_DOWNLOADED and FAILURE_DOWNLOAD_ERROR keep their error message.
        if(failureType == TrackLoader.FAILURE_NOT_DOWNLOADED
                || failureType == TrackLoader.FAILURE_DOWNLOAD_ERROR){
            // Any other failure type leaves an earlier loadError on the activity unchanged.
            activity.loadError = error;
        }
    }
}
