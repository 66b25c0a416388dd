/*
 * Lists a playlist and shows one track's details on request, working through broadcasts, a bound
 * cache service and background tasks. onCreate registers the playlist receiver, binds the audio
 * cache and asks the playlist manager to load. The receiver either requests expansion of the
 * bundled playlist or fills the adapter. A tap runs an OperationTask whose callback reaches
 * showOperationResult and then showTrackInfo, while a long press goes straight to showTrackInfo.
 * That method either fills the track fields at once or starts a TrackInfoTask whose listener fills
 * them; the track fields, trackInfoText, trackInfoTask and errorUrl are the state these callbacks
 * share.
 */
package com.ixdaren.kamran.hooman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher activity. It binds the audio cache, loads the saved playlist (or expands and saves
 * the bundled one when there is none) and lists its titles. Tapping an item caches its audio file
 * and then shows its track info; long-pressing shows the track info at once.
 */
public class Audio271328
extends ListActivity
implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    /**
     * Serves as the file that onCreate loads, the file the expanded playlist is saved to, and the
     * new playlist's name.
     */
    static final String             PLAYLIST_FILENAME = "playlist";
    /**
     * Passed to selectFile once the cache is bound, so the cache map is always kept in this one
     * private file.
     */
    static final String             CACHE_FILENAME = "audio_cache";

    /**
     * Set by ItemOperationCallback.onError only for types -3 and -1; showOperationResult shows it
     * and then clears it.
     */
    String                          errorUrl;
    /**
     * The six track fields are read by makeTrackInfoText in this order, which must match the order
     * of the label array.
     */
    String                          trackTitle;
    String                          trackArtist;
    String                          trackAlbum;
    String                          trackGenre;
    /**
     * Set to "" by both fillers, so its line never appears in the text.
     */
    String                          trackDetails;
    String                          trackSource;
    /**
     * Set true whenever dialog 2 is shown, and false when it is closed by its button or cancelled.
     */
    boolean                         showingTrackInfo;

    /**
     * Read by onCreateDialog only when dialog 2 is built, so a new text needs removeDialog(2)
     * before showDialog(2).
     */
    private String                  trackInfoText;
    /**
     * At most one lookup at a time; cancelTrackInfoTask cancels it and sets this to null.
     */
    private TrackInfoTask           trackInfoTask;
    /**
     * Null until the binding connects and again after a disconnect; the long press checks for null
     * before use.
     */
    private AudioCacheService       cacheService;
    /**
     * Null until a LOADED or EXPANDED broadcast; the list stays empty until then, so no click can
     * index into it.
     */
    private Playlist                playlist;
    private ArrayAdapter<String>    titles;

    /**
     * Receives the three actions that onCreate registers.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String prefix = Audio271328_PlaylistManager.getPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                // No saved playlist: expand the bundled one into a new playlist and save it
                Audio271328_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                // The extras name the bundled resource arrays and ask that the result be saved
                // under the same file name that onCreate loads.
                startService(new Intent(prefix + "action.EXPAND", null, Audio271328.this,
                            Audio271328_PlaylistManager.class)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                            R.array.playlist_files)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.playlist_titles)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.playlist_descriptions)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.playlist_track_types)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
                            PLAYLIST_FILENAME)
                        .putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true));
            }
            else
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
                // Clearing first keeps a second broadcast from listing every title twice.
                titles.clear();
                for (AudioItem item : playlist.items)
                {
                    titles.add(item.title);
                }
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the cache service's binder is a ServiceBinder of AudioCacheService;
            // the check is unchecked.
            cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
            // The app's cache file becomes current, so the cache lasts from one start to the next
            cacheService.selectFile(CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starts empty and is filled only by the playlist receiver.
        titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(titles);
        // A long press skips the download and uses the cached path only when the cache is bound
        // and reports the source as cached; otherwise null leads to the fallback text. Returning
        // true consumes the press, so no click follows it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                AudioItem item = playlist.items.get(position);
                showTrackInfo(item, cacheService != null && cacheService.isCached(item.source)
                        ? cacheService.getPath(item.source) : null);
                return true;
            }
        });

        String prefix = Audio271328_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the load's result broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling first means a running lookup never reaches its listener, which would touch
        // dialogs of this destroyed activity.
        cancelTrackInfoTask(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Caches the tapped item's audio file, then shows its track info.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        AudioItem item = playlist.items.get(position);
        // The task registers for the cache broadcasts and then asks the service to download; the
        // outcome comes back through ItemOperationCallback.
        new OperationTask(this, cacheService, item.source, new ItemOperationCallback(this, item))
                .execute();
    }

    /**
     * Dialog 2 shows the track info that makeTrackInfoText made; dialog 3 shows while it is read.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The message is fixed when the dialog is built, and the activity reuses the built
            // dialog until removeDialog(2) runs.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, this)
                    .setOnCancelListener(this)
                    .create();
        }
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 closed with its button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        showingTrackInfo = false;
    }

    /**
     * Dialog 2 closed with back or a touch outside it.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        showingTrackInfo = false;
    }

    /**
     * Reads the track info of the item's cached file off the main thread while dialog 3 shows.
     * Without a cached file only the title and source are shown.
     */
    private void showTrackInfo(AudioItem item, String path)
    {
        // Stops an earlier lookup so its late result cannot overwrite this item's info.
        cancelTrackInfoTask(this);
        // The path is also checked on disk, so a file that was cached and later deleted leads to
        // the fallback instead of a failing read.
        if (path == null || !new File(path).exists())
        {
            new TrackInfoFallback(this, item).run();
            return;
        }
        // Dialog 3 stays up until ItemTrackInfoListener or TrackInfoFailure removes it.
        showDialog(3);
        trackInfoTask = new TrackInfoTask(new ItemTrackInfoListener(this, item), new TrackInfoFailure(this));
        trackInfoTask.execute(path);
    }

    /**
     * An OperationTask ended: a result shows the item's track info, no result shows the URL that
     * failed, if any.
     */
    static void showOperationResult(Audio271328 activity, AudioItem item, OperationResult result)
    {
        // OperationTask gives null after every failure, calling onError first, so errorUrl is
        // already set for types -1 and -3.
        if (result != null)
        {
            activity.showTrackInfo(item, result.path);
        }
        else if (activity.errorUrl != null)
        {
            Toast.makeText(activity,
                    activity.getString(R.string.unable_to_download, activity.errorUrl),
                    Toast.LENGTH_LONG).show();
            // Cleared so that a later failure of type -2, which sets no URL, does not repeat this
            // toast.
            activity.errorUrl = null;
        }
    }

    /**
     * Makes dialog 2's text from the track fields, one labelled line per field that has a value.
     */
    static void makeTrackInfoText(Audio271328 activity)
    {
        // labels needs at least six entries; a non-empty value at an index with no label throws
        // ArrayIndexOutOfBoundsException.
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = { activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackDetails, activity.trackSource };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            // Both null and "" are skipped. For example, with title "Song", source "s" and the
            // rest "", the text is labels[0] + ": Song\n" + labels[5] + ": s\n".
            if (values[i] != null && values[i].length() > 0)
            {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim removes the final newline, so the example ends in ": s".
        activity.trackInfoText = text.toString().trim();
    }

    /**
     * Ends the track-info lookup that is running, if any.
     */
    static void cancelTrackInfoTask(Audio271328 activity)
    {
        // The null check lets this run any number of times.
        if (activity.trackInfoTask != null)
        {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so neither the
            // listener nor the failure callback runs.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
    }

    /**
     * Drops the dialog 2 shown before, so that showDialog(2) builds it from the new text.
     */
    static void removeTrackInfoDialog(Audio271328 activity)
    {
        // Removing the dialog drops its built instance, so the next showDialog(2) calls
        // onCreateDialog again.
        activity.removeDialog(2);
    }

    /**
     * Reads artist, album and genre with MediaMetadataRetriever. A file with none of them gives
     * null; a read that throws runs the failure callback instead of the listener.
     */
    private static final class TrackInfoTask
    extends AsyncTask<String, Void, TrackInfo>
    {
        private final TrackInfoListener     listener;
        private final Runnable              failure;
        /**
         * Written on the worker thread and read in onPostExecute on the main thread.
         */
        private volatile boolean            failed;

        TrackInfoTask(TrackInfoListener listener, Runnable failure)
        {
            this.listener = listener;
            this.failure = failure;
        }

        @Override
        protected TrackInfo doInBackground(String... paths)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // Only the first path is read.
                retriever.setDataSource(paths[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // null here means a readable file without these tags; the failed flag separates it
                // from a read error.
                if (artist == null && album == null && genre == null)
                {
                    return null;
                }
                return new TrackInfo(artist, album, genre);
            }
            catch (RuntimeException e)
            {
                failed = true;
                return null;
            }
            finally
            {
                // release runs even after a failed read; its own exception is caught so it does
                // not replace the result.
                try
                {
                    retriever.release();
                }
                catch (Exception e)
                {
                    // Nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo)
        {
            // failed picks the failure callback even though both cases return null.
            if (failed)
            {
                failure.run();
            }
            else
            {
                listener.onTrackInfo(trackInfo);
            }
        }
    }

    /**
     * Callback bound to one activity and item. A result is passed on to showOperationResult
     * together with that item.
     */
    static final class ItemOperationCallback
        implements OperationTask.OperationCallback
    {
        final Audio271328 activity;
        final AudioItem item;

        ItemOperationCallback(Audio271328 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(OperationResult result)
        {
            Audio271328.showOperationResult(this.activity, this.item, result);
        }

        @Override
        public final void onError(String url, int errorType)
        {
            // Only types -3 and -1 record the URL; -2, a cancelled download, and any other type
            // leave errorUrl as it is, so no toast follows.
            switch (errorType)
            {
            case -3:
            case -1:
                this.activity.errorUrl = url;
            }
        }
    }

    /**
     * Fills the track fields from a finished lookup for one item and shows dialog 2.
     */
    static final class ItemTrackInfoListener
        implements TrackInfoListener
    {
        final Audio271328 activity;
        final AudioItem item;

        ItemTrackInfoListener(Audio271328 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.activity.removeDialog(3);
            // The task has already finished, so this only clears the reference and lets the next
            // lookup start fresh.
            Audio271328.cancelTrackInfoTask(this.activity);
            this.activity.trackTitle = this.item.title;

            if (trackInfo != null)
            {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            }
            else
            {
                // "" instead of null gives the same text, since makeTrackInfoText skips both.
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }

            this.activity.trackDetails = "";
            this.activity.trackSource = this.item.source;
            Audio271328.makeTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            // Here removeTrackInfoDialog runs after showingTrackInfo is set, whereas
            // TrackInfoFallback calls it before the fields change.
            Audio271328.removeTrackInfoDialog(this.activity);
            // Because the dialog was just removed, this builds it again with the new text.
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows only the title and source, for items that have no cached file to read.
     */
    static final class TrackInfoFallback
        implements Runnable
    {
        final Audio271328 activity;
        final AudioItem item;

        TrackInfoFallback(Audio271328 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Also removes dialog 3 even though this path never shows it, since removing a dialog
            // that was never shown has no effect.
            this.activity.removeDialog(3);
            Audio271328.cancelTrackInfoTask(this.activity);
            // Removing the dialog first makes the showDialog(2) below build it again from the text
            // made just before.
            Audio271328.removeTrackInfoDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackDetails = "";
            this.activity.trackSource = this.item.source;
            Audio271328.makeTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Hides the progress dialog and shows a toast; the track fields and dialog 2 keep their old
     * contents.
     */
    static final class TrackInfoFailure
        implements Runnable
    {
        final Audio271328 activity;

        TrackInfoFailure(Audio271328 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
