/*
 * Routes a SHOUTcast lookup's outcome for one item back to the activity: a result is shown with
 * that item, and an error ends the lookup with a failure toast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286066_StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio286066 outer;
    final AudioItem item;

    Audio286066_StreamInfoListener(final Audio286066 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is not SHOUTcast's and a failed connection record the url in lastErrorUrl.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_CONNECTION) {
            this.outer.lastErrorUrl = url;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.outer.handler.post(new Audio286066_TrackInfoFailed(this.outer));
    }

}
