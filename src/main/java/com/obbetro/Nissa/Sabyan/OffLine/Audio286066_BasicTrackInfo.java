/*
 * Runnable that finishes a track info request for an item without fetched tags. It closes the
 * metadata progress dialog, fills the activity's display fields from the item's title and
 * description alone, and opens the track info dialog.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

final class Audio286066_BasicTrackInfo implements Runnable
{
    final Audio286066 outer;
    final AudioItem item;

    Audio286066_BasicTrackInfo(final Audio286066 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Removing the dialog drops it entirely, so it is built afresh the next time it is shown.
        this.outer.removeDialog(Audio286066.DIALOG_METADATA_ID);
        this.outer.clearPendingInfo();
        // The layout is updated before showingTrackInfo is set, so it sees the flag's previous
        // value.
        this.outer.updateTrackInfoLayout();
        this.outer.trackInfoTitle = this.item.title;
        // Only the item's title and description are shown. All other fields are blanked.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // The refresh comes after all six fields are assigned, so the views never mix old and new
        // values.
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio286066.DIALOG_TRACK_INFO_ID);
    }
}
