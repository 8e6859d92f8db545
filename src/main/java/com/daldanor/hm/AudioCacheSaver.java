/*
 * Saves a registered cache map to disk on a worker thread. onHandleIntent looks the map up by file
 * name through AudioCacheService.getCache, writeCache serializes it into the app-private file of
 * the same name, and a local broadcast reports SAVED or ERROR. onCreate moves the service into the
 * foreground before any intent is handled. startInForeground and writeCache are static, and
 * AudioCacheUpdater reuses them.
 */
package com.daldanor.hm;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app-private file of
 * that name, and replies SAVED or ERROR with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Calling this in onCreate meets the startForeground requirement as soon as the service
        // exists, before the first intent is handled.
        startInForeground(this);
    }

    /**
     * A service started with startForegroundService must call startForeground; the notification
     * goes on the "audio_cache" channel that AudioCacheService makes.
     */
    static void startInForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
    }

    static void writeCache(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file. try-with-resources closes the
        // stream even when writeObject throws.
        try(ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))))
        {
            out.writeObject(cache);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // The result starts as ERROR, so when getCache returns null the file is not touched and
        // ERROR is broadcast.
        String result = "ERROR";

        if(cache != null)
        {
            try
            {
                writeCache(this, fileName, cache);
                result = "SAVED";
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // As with the loader, the result word ends the action; the file name lets a receiver tell
        // which save finished.
        Intent reply = new Intent("com.daldanor.hm.AudioCacheSaver.broadcast." + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
