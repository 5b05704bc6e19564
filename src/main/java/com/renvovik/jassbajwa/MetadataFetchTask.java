package com.renvovik.jassbajwa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page (7.html) of a SHOUTcast live stream; the result is the parsed
 * {@link IcyMetadata}, or null when the page cannot be fetched or is not a statistics line.
 */
final class MetadataFetchTask extends BackgroundTask<String> {
    MetadataFetchTask(MetadataTaskHandler handler) {
        super(handler);
    }

    MetadataFetchTask(OnTaskFinishedListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            // The statistics page is the stream URL with "/7.html" appended.
            HttpURLConnection connection = (HttpURLConnection)new URL(streamUrls[0] + "/7.html").openConnection();
            // SHOUTcast servers answer clients that are not browsers with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s to connect and 15 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The page is one short line; the cap ends the read if audio comes back after all.
                for (int n; page.size() < 16384 && (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
                // The cap is checked before each read of up to 4096 bytes, so at most 16383 + 4096
                // = 20479 bytes are decoded.
                return IcyMetadata.parse(page.toString("UTF-8"));
            } finally {
                // Disconnecting in finally frees the connection even when reading or parsing
                // fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed fetch, including a malformed URL, gives null, the same as an unparseable
            // page.
            return null;
        }
    }
}
