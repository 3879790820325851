package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The item is captured at construction, so results apply to the item that was requested.
 */
final class Audio286067$16 implements ShoutcastInfoTask.ResultListener {
    final /* synthetic */ Audio286067 parent;
    final /* synthetic */ AudioItem item;

    Audio286067$16(Audio286067 audio286067, AudioItem audioItem) {
        this.parent = audio286067;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String sc, int retryCount) {
        // Only retry codes -3 and -1 record sc; other codes are ignored.
        if (retryCount == -3 || retryCount == -1) {
            this.parent.lastBadHtml = sc;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        Audio286067.access$3300(this.parent, this.item, metadata);
    }
}
