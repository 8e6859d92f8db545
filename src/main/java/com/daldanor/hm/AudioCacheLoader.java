/*
 * Loads a saved cache map off the main thread. onHandleIntent takes the file name from the
 * request, readCache deserializes the map from that app-private file, and the map is handed to
 * AudioCacheService.registerCache. The outcome goes out as a local broadcast whose action ends in
 * the result word. readCache is static so that other services, such as AudioCacheUpdater, can read
 * a map without starting this one.
 */
package com.daldanor.hm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a map from the app-private file FILENAME, registers it under that name
 * (AudioCacheService.registerCache) and replies LOADED; FILE_NOT_FOUND or ERROR when it can't. Each
 * reply carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * A stream holding an unknown class, or an object that is not an AudioCacheMap, is wrapped in
     * IOException, so callers handle one exception type. try-with-resources closes the stream in
     * every case.
     */
    static AudioCacheMap readCache(Context context, String fileName) throws IOException
    {
        try(ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            return (AudioCacheMap)in.readObject();
        }
        catch(ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");
        String result;

        try
        {
            AudioCacheService.registerCache(fileName, readCache(this, fileName));
            result = "LOADED";
        }
        catch(FileNotFoundException e)
        {
            // This catch must come before the IOException catch, because FileNotFoundException
            // extends IOException; in the other order a missing file would be reported as ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        // The result word becomes the last part of the action, for example
        // "com.daldanor.hm.AudioCacheLoader.broadcast.LOADED", so receivers choose the outcome by
        // action.
        Intent reply = new Intent("com.daldanor.hm.AudioCacheLoader.broadcast." + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.daldanor.hm.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is false in the reply when the request did not carry it.
        reply.putExtra("com.daldanor.hm.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.daldanor.hm.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
