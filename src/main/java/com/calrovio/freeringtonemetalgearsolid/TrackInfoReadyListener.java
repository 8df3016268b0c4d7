package com.calrovio.freeringtonemetalgearsolid;

/**
 * Shows the track-info dialog for the item with the loaded info, after removing the progress
 * dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio412174 owner;
    final AudioItem item;

    TrackInfoReadyListener(final Audio412174 _owner, final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio412174.DIALOG_TRACK_PROGRESS);
        Audio412174.clearPendingLookup(owner);

        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than null. Title and
        // description come from the item either way.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio412174.resetTrackInfoScroll(owner);
        // All fields are assigned before the dialog is shown, so it sees this track's values.
        owner.showingTrackInfo = true;
        Audio412174.removeTrackInfoDialog(owner);
        owner.showDialog(Audio412174.DIALOG_TRACK_INFO);
    }

}
