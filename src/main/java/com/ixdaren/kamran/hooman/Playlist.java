package com.ixdaren.kamran.hooman;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of audio items with the fields that travel with it.
 */
public class Playlist
{
    String                  id;
    String                  name;
    String                  metadata;
    int                     flags;
    int                     options;
    String                  extras;
    final List<AudioItem>   items = new ArrayList<AudioItem>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the given file read.
     */
    Playlist(PlaylistFile playlistFile, Context context)
    {
        this(playlistFile.playlist.id, playlistFile.playlist.name);
        Playlist source = playlistFile.playlist;
        metadata = source.metadata;
        flags = source.flags;
        options = source.options;
        extras = source.extras;
        items.addAll(source.items);
    }

    /**
     * A playlist stored in the app's private files. read and write use one binary format: a
     * marker, the time of writing, the playlist's fields, then the items.
     */
    public static class PlaylistFile
    {
        private static final int MARKER = 0x504c5331;

        public enum PlaylistFileState
        {
            READING,
            READ,
            WRITING,
            WRITTEN,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the main thread sets CANCELLED while the worker thread reads.
         */
        public volatile PlaylistFileState state;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file without the marker ends in FAILED.
         * The state is checked between items, and the read stops once it is CANCELLED.
         */
        public void read(Context context, String filename) throws IOException
        {
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)));
            try
            {
                if (isCancelled())
                    return;
                state = PlaylistFileState.READING;
                if (dis.readInt() != MARKER)
                {
                    state = PlaylistFileState.FAILED;
                    return;
                }
                timestamp = dis.readLong();
                Playlist result = new Playlist(readString(dis), readString(dis));
                result.metadata = readString(dis);
                result.flags = dis.readInt();
                result.options = dis.readInt();
                result.extras = readString(dis);
                for (int count = dis.readInt(); count > 0 && !isCancelled(); count--)
                {
                    result.items.add(new AudioItem(readString(dis), readString(dis),
                            readString(dis), readString(dis)));
                }
                playlist = result;
                if (!isCancelled())
                    state = PlaylistFileState.READ;
            }
            finally
            {
                dis.close();
            }
        }

        public void write(DataOutputStream dos) throws IOException
        {
            timestamp = System.currentTimeMillis();
            dos.writeInt(MARKER);
            dos.writeLong(timestamp);
            writeString(dos, playlist.id);
            writeString(dos, playlist.name);
            writeString(dos, playlist.metadata);
            dos.writeInt(playlist.flags);
            dos.writeInt(playlist.options);
            writeString(dos, playlist.extras);
            dos.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items)
            {
                writeString(dos, item.title);
                writeString(dos, item.source);
                writeString(dos, item.description);
                writeString(dos, item.trackType);
            }
        }

        private static String readString(DataInputStream dis) throws IOException
        {
            return dis.readBoolean() ? dis.readUTF() : null;
        }

        private static void writeString(DataOutputStream dos, String value) throws IOException
        {
            dos.writeBoolean(value != null);
            if (value != null)
                dos.writeUTF(value);
        }
    }

    /**
     * Builds a playlist with one item per index of four string arrays.
     */
    public static class PlaylistExpander
    {
        public enum PlaylistExpanderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile because cancel runs on the main thread while expand runs on the worker.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        String metadata;
        int flags;
        int options;
        String extras;
        private final Playlist result;

        public PlaylistExpander(String id, String name)
        {
            result = new Playlist(id, name);
        }

        /**
         * The state is checked between items; a cancelled expansion has no result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            if (isCancelled())
                return this;
            state = PlaylistExpanderState.RUNNING;
            result.metadata = metadata;
            result.flags = flags;
            result.options = options;
            result.extras = extras;
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                result.items.add(new AudioItem(titles[i], files[i], descriptions[i],
                        trackTypes[i]));
            }
            if (!isCancelled())
                state = PlaylistExpanderState.FINISHED;
            return this;
        }

        public Playlist getResult()
        {
            return isCancelled() ? null : result;
        }

        public void cancel()
        {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
