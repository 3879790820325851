/*
 * Takes the outcome of a SHOUTcast lookup for one item: a result is shown through showTrackInfo,
 * and an error ends the lookup with a failure toast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The item is captured at construction, so results apply to the item that was requested.
 */
final class Audio286067_StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio286067 parent;
    final AudioItem item;

    Audio286067_StreamInfoListener(Audio286067 activity, AudioItem audioItem) {
        this.parent = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is not SHOUTcast's and a failed connection record the url in lastErrorUrl.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_CONNECTION) {
            this.parent.lastErrorUrl = url;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.parent.mainHandler.post(new Audio286067_TrackInfoFailed(this.parent));
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this.parent.showTrackInfo(this.item, metadata);
    }
}
