package com.calrovio.freeringtonemetalgearsolid;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports with a long toast that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio412174 owner;

    TrackInfoErrorTask(final Audio412174 _owner) {
        this.owner = _owner;
    }

    @Override // Runnable
    public final void run() {
        owner.removeDialog(Audio412174.DIALOG_TRACK_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
