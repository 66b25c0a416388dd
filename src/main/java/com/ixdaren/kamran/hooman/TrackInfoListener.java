package com.ixdaren.kamran.hooman;

/**
 * Told on the main thread of the track info read from a file: null when the file has none.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
