package com.daldanor.hm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in the cache of another file: SET_DOWNLOADED marks KEY downloaded in the map
 * of file AUDIO_CACHE_FILENAME (its registered map if there is one, else the file), writes that
 * file, and replies SAVED with the request's extras, or ERROR with KEY. It is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.daldanor.hm.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(ACTION_SET_DOWNLOADED.equals(intent.getAction()) == false)
        {
            return;
        }

        String fileName = intent.getStringExtra("com.daldanor.hm.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldanor.hm.extra.KEY");
        Intent reply;

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            if(cache == null)
            {
                cache = AudioCacheLoader.readCache(this, fileName);
            }

            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.setFlag(key, true);

            AudioCacheSaver.writeCache(this, fileName, cache);

            reply = new Intent("com.daldanor.hm.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent.getExtras());
        }
        catch(IOException e)
        {
            e.printStackTrace();

            reply = new Intent("com.daldanor.hm.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.daldanor.hm.extra.KEY", key);
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
