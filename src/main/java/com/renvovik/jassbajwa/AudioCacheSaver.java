package com.renvovik.jassbajwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the app-private file FILENAME and answers each request
 * with one SAVED or ERROR broadcast carrying that FILENAME. The file is replaced only once the new
 * one is complete.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = intent.getParcelableExtra("com.renvovik.jassbajwa.extra.AUDIO_CACHE");
            // Writing to a sibling temp file and renaming it afterwards means a failed or
            // interrupted write leaves the previous cache file as it was.
            String temp = filename + ".tmp";
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(temp, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // Closing flushes the buffered stream, so the rename below must come after it or
                // an incomplete file could replace the old one.
                out.close();
            }
            File target = getFileStreamPath(filename);
            if (!getFileStreamPath(temp).renameTo(target)) {
                throw new IOException("Cannot replace " + target);
            }
        } catch (Exception e) {
            // Any failure, including a missing extra or a failed rename, turns the reply into
            // ERROR; a reply is sent either way.
            result = "ERROR";
        }
        Intent reply = new Intent("com.renvovik.jassbajwa.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra("com.renvovik.jassbajwa.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
