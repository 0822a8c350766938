package com.ixlevan.usakentucky;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches ({@link StreamInfoTask}, {@link AssetInfoTask},
 * {@link RemoteInfoTask}). A screen keeps the running one under this raw type, so that
 * {@code execute} takes the task's own parameter array, and cancels it with
 * {@code cancel(true)} when the progress dialog goes; a cancelled task tells its listener nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
}
