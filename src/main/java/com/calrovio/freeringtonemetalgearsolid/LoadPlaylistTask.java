package com.calrovio.freeringtonemetalgearsolid;

/**
 * A playlist load that a screen keeps while it runs. The screen drops it when its cache service
 * disconnects.
 */
final class LoadPlaylistTask {
}
