package com.ixdaren.kamran.hooman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Has the bound audio cache download one URL and listens for its outcome. DOWNLOADED or
 * ALREADY_IN_CACHE end it with a result holding the local path. A failure calls onError with its
 * type, -1 for a download error, -2 for a cancelled download, -3 when the download could not
 * start, and then onResult with null.
 */
public class OperationTask
extends BroadcastReceiver
{
    public interface OperationCallback
    {
        void onResult(OperationResult result);

        void onError(String url, int errorType);
    }

    private final Context                   context;
    private final AudioCacheService         cacheService;
    private final String                    url;
    private final OperationCallback         callback;

    OperationTask(Context context, AudioCacheService cacheService, String url,
            OperationCallback callback)
    {
        this.context = context;
        this.cacheService = cacheService;
        this.url = url;
        this.callback = callback;
    }

    void execute()
    {
        IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        filter.addAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

        if (!cacheService.download(url, false, false, null))
        {
            fail(-3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (url.equals(intent.getStringExtra("com.example.audioapp.extra.FROM_URI")))
        {
            // DOWNLOADED or ALREADY_IN_CACHE
            finish(new OperationResult(intent.getStringExtra("com.example.audioapp.extra.TO_PATH")));
        }
        else if ("com.example.audioapp.AudioCache.broadcast.ERROR".equals(action)
              && url.equals(intent.getStringExtra("com.example.audioapp.extra.FILE")))
        {
            fail(-1);
        }
        else if ("com.example.audioapp.AudioCache.broadcast.CANCELLED".equals(action)
              && url.equals(intent.getStringExtra("com.example.audioapp.extra.FILENAME")))
        {
            fail(-2);
        }
    }

    private void fail(int errorType)
    {
        callback.onError(url, errorType);
        finish(null);
    }

    private void finish(OperationResult result)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        callback.onResult(result);
    }
}
