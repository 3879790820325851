/*
 * Takes the ID3 tags read for a bundled track and shows them with the item's title and description
 * in the activity's track info dialog. Blanks are used when no tags were found.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286067_MetadataListener implements MetadataCallback {
    final Audio286067 parent;
    final AudioItem item;

    Audio286067_MetadataListener(Audio286067 activity, AudioItem audioItem) {
        this.parent = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The progress dialog is removed before the track info dialog is shown.
        this.parent.removeDialog(Audio286067.DLG_GETTING_TRACK_INFO);
        this.parent.clearPendingInfo();
        // The title always comes from the item, not from the tags.
        this.parent.trackInfoTitle = this.item.title;
        // Null metadata yields empty strings rather than nulls for the display fields.
        if (metadata != null) {
            // Artist, album and year are copied unchanged from the metadata.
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
        // Refreshed after all six fields are set, so no view keeps an earlier value.
        this.parent.refreshTrackInfoViews();
        // Set before showDialog(Audio286067.DLG_TRACK_INFO).
        this.parent.showingTrackInfo = true;
        // The layout is updated after the flag is set, so it sees the flag as true.
        this.parent.updateTrackInfoLayout();
        this.parent.showDialog(Audio286067.DLG_TRACK_INFO);
    }
}
