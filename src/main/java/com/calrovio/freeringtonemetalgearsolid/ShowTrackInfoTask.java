package com.calrovio.freeringtonemetalgearsolid;

/**
 * Shows dialog 2 when there is no loaded info. Only title and description are set, and the other
 * fields are cleared so a previous track's values don't show.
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
        owner.removeDialog(3);
        Audio412174.access$4600(owner);
        Audio412174.access$4800(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio412174.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
