package com.renvovik.jassbajwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;

/**
 * Reads an AudioCacheMap from the app-private file FILENAME and answers each request with one
 * broadcast carrying that FILENAME: LOADED with the map (an empty map when the file does not exist
 * yet) or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
        Intent reply = new Intent("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map;
        try {
            // Read from app-private storage; the stream is closed even when parsing throws.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (Exception e) {
            map = null;
            reply.setAction("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.ERROR");
        }
        if (map != null) {
            reply.putExtra("com.renvovik.jassbajwa.extra.AUDIO_CACHE", map);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package keeps the broadcast inside this app.
        reply.setPackage(getPackageName());
        // FILENAME is echoed so a receiver can match the reply to its request.
        reply.putExtra("com.renvovik.jassbajwa.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
