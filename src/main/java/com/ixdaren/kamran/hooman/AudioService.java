package com.ixdaren.kamran.hooman;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only records the
 * playlists that the playlist manager hands it.
 */
public class AudioService
{
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void notifyPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist)
    {
        expandedPlaylist = playlist;
    }
}
