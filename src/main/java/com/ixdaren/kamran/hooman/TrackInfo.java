package com.ixdaren.kamran.hooman;

/**
 * Artist, album and genre read from a track's audio file; each may be null.
 */
public class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
