/*
 * Deletes each given path on a worker thread and passes one combined result to the listener on the
 * main thread.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells whether all of them were deleted.
 */
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

  interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  AsyncFileDeleter(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // The &= carries on past a failure, so every path is still tried. One failed delete makes
      // the result false, and an empty list of paths gives true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (listener != null) {
      listener.onDeleteResult(deleted);
    }
  }
}
