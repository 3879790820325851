package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * Callback for the result of a track info fetch.
 */
final class Audio286060$16 implements MetadataFetchTask.ResultListener {
    final Audio286060 outer;
    final AudioItem item;

    Audio286060$16(final Audio286060 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 record the url in lastErrorUrl. Every other error code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastErrorUrl = url;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.outer.handler.post(new Audio286060$19(this.outer));
    }

}
