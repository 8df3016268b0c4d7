package com.calrovio.freeringtonemetalgearsolid;

/**
 * Shows dialog 2 for the item with the loaded info, after removing dialog 3.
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
        owner.removeDialog(3);
        Audio412174.access$4600(owner);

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
        Audio412174.access$4400(owner);
        // All fields are assigned before showDialog(2), so the dialog sees this track's values.
        owner.showingTrackInfo = true;
        Audio412174.access$4800(owner);
        owner.showDialog(2);
    }

}
