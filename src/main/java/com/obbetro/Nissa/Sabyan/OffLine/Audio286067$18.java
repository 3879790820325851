package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286067$18 implements Runnable {
    final /* synthetic */ Audio286067 parent;
    final /* synthetic */ AudioItem item;

    Audio286067$18(Audio286067 audio286067, AudioItem audioItem) {
        this.parent = audio286067;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the metadata path, but every field except the title and description is
        // blank.
        this.parent.removeDialog(3);
        this.parent.clearPendingInfo();
        this.parent.updateTrackInfoLayout();
        // Unlike Audio286067$17, updateTrackInfoLayout runs here before the fields are set.
        this.parent.trackInfoTitle = this.item.title;
        this.parent.trackInfoArtist = "";
        this.parent.trackInfoAlbum = "";
        this.parent.trackInfoYear = "";
        this.parent.trackInfoShoutcast = "";
        this.parent.trackInfoDescription = this.item.description;
        this.parent.refreshTrackInfoViews();
        this.parent.showingTrackInfo = true;
        this.parent.showDialog(2);
    }
}
