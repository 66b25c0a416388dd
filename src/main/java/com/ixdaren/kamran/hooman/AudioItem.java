package com.ixdaren.kamran.hooman;

/**
 * One track of a playlist. The source is the URL of its audio file.
 */
public class AudioItem
{
    String title;
    String source;
    String description;
    String trackType;

    AudioItem(String title, String source, String description, String trackType)
    {
        this.title = title;
        this.source = source;
        this.description = description;
        this.trackType = trackType;
    }
}
