package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286067$17 implements MetadataCallback {
    final /* synthetic */ Audio286067 parent;
    final /* synthetic */ AudioItem item;

    Audio286067$17(Audio286067 audio286067, AudioItem audioItem) {
        this.parent = audio286067;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.parent.removeDialog(3);
        this.parent.clearPendingInfo();
        this.parent.trackInfoTitle = this.item.title;
        // Null metadata yields empty strings rather than nulls for the display fields.
        if (metadata != null) {
            this.parent.trackInfoArtist = metadata.artist;
            this.parent.trackInfoAlbum = metadata.album;
            this.parent.trackInfoYear = metadata.year;
        } else {
            this.parent.trackInfoArtist = "";
            this.parent.trackInfoAlbum = "";
            this.parent.trackInfoYear = "";
        }
        // Cleared so Shoutcast text from an earlier item is not shown.
        this.parent.trackInfoShoutcast = "";
        this.parent.trackInfoDescription = this.item.description;
        this.parent.refreshTrackInfoViews();
        // Set before showDialog(2).
        this.parent.showingTrackInfo = true;
        this.parent.updateTrackInfoLayout();
        this.parent.showDialog(2);
    }
}
