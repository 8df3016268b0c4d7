package com.calrovio.freeringtonemetalgearsolid;

/**
 * Passes the track-info loader's results to Audio412174. Metadata goes to showLookupResult for
 * this owner and item. On error, only reasons -3 and -1 keep the returned HTML in
 * owner.lastBadHtml; other reasons do nothing.
 */
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
    final Audio412174 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio412174 _owner, final AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override
    public final void onStreamMetadata(final StreamMetadata metadata) {
        Audio412174.showLookupResult(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(final String trackInfoHtml, final int reason) {
        switch (reason) {
            case -3:
            case -1:
                this.owner.lastBadHtml = trackInfoHtml;
        }
    }
}
