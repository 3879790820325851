package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The item is captured at construction, so results apply to the item that was requested.
 */
final class Audio286067$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio286067 parent;
    final /* synthetic */ AudioItem item;

    Audio286067$16(Audio286067 audio286067, AudioItem audioItem) {
        this.parent = audio286067;
        this.item = audioItem;
    }

    @Override
    public final void onError(String sc, int retryCount) {
        // Only retry codes -3 and -1 record sc; other codes are ignored.
        if (retryCount == -3 || retryCount == -1) {
            this.parent.lastBadHtml = sc;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.parent.mainHandler.post(new Audio286067$19(this.parent));
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this.parent.showTrackInfo(this.item, metadata);
    }
}
