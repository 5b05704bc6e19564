package com.renvovik.jassbajwa;

import android.text.Html;

/**
 * Statistics of a SHOUTcast stream, as its server reports them on the 7.html page:
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 */
final class IcyMetadata {
    private static final IcyMetadata EMPTY = new IcyMetadata();

    int currentListeners;
    /** STREAMSTATUS: 0 when the stream has no source (offline). */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Defaults to "" so getName() never returns null, also for the empty instance.
     */
    private String name = "";

    /** The shared instance that stands for "no metadata" (callers compare it by identity). */
    static IcyMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, for example {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}.
     * The song title may itself contain commas. Returns null when the page is not such a line.
     */
    static IcyMetadata parse(String html) {
        // fromHtml drops the tags and decodes entities. The limit of 7 keeps commas in the title,
        // e.g. "3,1,10,100,2,128,A, B - C" gives title "A, B - C".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than seven fields is not a statistics line.
        if (fields.length < 7)
            return null;
        IcyMetadata metadata = new IcyMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-number among the first six fields rejects the whole page.
            return null;
        }
        metadata.name = fields[6].trim();
        return metadata;
    }

    /** The current song title; never null. */
    String getName() {
        return name;
    }
}
