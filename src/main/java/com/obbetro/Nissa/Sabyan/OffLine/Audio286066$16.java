package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286066$16 implements MetadataFetchTask.ResultListener {
    final Audio286066 outer;
    final AudioItem item;

    Audio286066$16(final Audio286066 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only codes -3 and -1 store the html in lastBadHtml. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.outer.lastBadHtml = html;
        }
        // The lookup has ended: the progress dialog closes and the user is told.
        this.outer.handler.post(new Audio286066$19(this.outer));
    }

}
