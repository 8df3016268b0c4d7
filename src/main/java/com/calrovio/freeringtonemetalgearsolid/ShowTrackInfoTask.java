package com.calrovio.freeringtonemetalgearsolid;

/**
 * Shows the track-info dialog when there is no loaded info. Only title and description are set,
 * and the other fields are cleared so a previous track's values don't show.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio412174 owner;
    final AudioItem item;

    ShowTrackInfoTask(final Audio412174 _owner, final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override // Runnable
    public final void run() {
        owner.removeDialog(Audio412174.DIALOG_TRACK_PROGRESS);
        Audio412174.clearPendingLookup(owner);
        Audio412174.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio412174.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio412174.DIALOG_TRACK_INFO);
    }
}
