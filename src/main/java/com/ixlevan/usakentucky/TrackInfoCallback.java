package com.ixlevan.usakentucky;

/** Receives the tags that an {@link AssetInfoTask} or a {@link RemoteInfoTask} read. */
interface TrackInfoCallback {

    /** Called on the main thread; info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
