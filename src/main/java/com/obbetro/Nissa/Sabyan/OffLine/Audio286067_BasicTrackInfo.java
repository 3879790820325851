/*
 * Runnable that finishes a track info request for an item without fetched tags. It removes the
 * progress dialog, clears the pending lookup, fills the display fields from the item's title and
 * description, and opens the track info dialog.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286067_BasicTrackInfo implements Runnable {
    final Audio286067 parent;
    final AudioItem item;

    Audio286067_BasicTrackInfo(Audio286067 activity, AudioItem audioItem) {
        this.parent = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the metadata path, but every field except the title and description is
        // blank.
        this.parent.removeDialog(Audio286067.DLG_GETTING_TRACK_INFO);
        this.parent.clearPendingInfo();
        this.parent.updateTrackInfoLayout();
        // Unlike Audio286067_MetadataListener, updateTrackInfoLayout runs here before the fields are set.
        this.parent.trackInfoTitle = this.item.title;
        this.parent.trackInfoArtist = "";
        this.parent.trackInfoAlbum = "";
        this.parent.trackInfoYear = "";
        this.parent.trackInfoShoutcast = "";
        this.parent.trackInfoDescription = this.item.description;
        // The views are refreshed once every field holds its new value.
        this.parent.refreshTrackInfoViews();
        this.parent.showingTrackInfo = true;
        // showingTrackInfo is already true when the dialog is requested.
        this.parent.showDialog(Audio286067.DLG_TRACK_INFO);
    }
}
