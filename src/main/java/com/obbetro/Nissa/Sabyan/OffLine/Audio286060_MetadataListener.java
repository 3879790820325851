/*
 * Takes the ID3 tags read for a bundled track and shows them in the activity's track info dialog,
 * beside the item's own title and description.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * Callback to be invoked by Metadata fetch result
 */
final class Audio286060_MetadataListener implements MetadataCallback {
    final Audio286060 outer;
    final AudioItem item;

    Audio286060_MetadataListener(final Audio286060 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // The progress dialog is dismissed before the track info dialog is shown.
        this.outer.removeDialog(Audio286060.DIALOG_PROGRESS);
        this.outer.clearPendingInfo();
        // The title always comes from the item and never from the tags.
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with blank artist, album and year.
        if (metadata != null) {
            // The tag values are copied as they are, so whatever TrackMetadata holds for artist,
            // album and year is shown.
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Views are refreshed once all six fields hold their new values, so none of them shows an
        // earlier item's text.
        this.outer.refreshTrackInfoViews();
        // The flag is set before updateTrackInfoLayout runs, so the layout sees it as true.
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoLayout();
        // The dialog opens last, after the fields, views and layout are up to date.
        this.outer.showDialog(Audio286060.DIALOG_TRACK_INFO);
    }

}
