/*
 * Receives the outcome of a SHOUTcast lookup for one item: a result goes to showTrackInfo with
 * that item, and an error ends the lookup with a failure message.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * Callback for the result of a track info fetch.
 */
final class Audio286060_StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio286060 outer;
    final AudioItem item;

    Audio286060_StreamInfoListener(final Audio286060 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only a page that is not SHOUTcast's and a failed connection record the url in lastErrorUrl.
        if (statusCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || statusCode == MetadataFetchTask.ERROR_CONNECTION) {
            this.outer.lastErrorUrl = url;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.outer.handler.post(new Audio286060_TrackInfoFailed(this.outer));
    }

}
