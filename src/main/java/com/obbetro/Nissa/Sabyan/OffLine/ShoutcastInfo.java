/*
 * Parses a SHOUTcast status page into listener counts, status, bitrate and song title, or stands
 * for no info through the shared EMPTY instance. All parsing happens in the constructor, so every
 * field is final and set once; a page that does not parse throws instead of giving a partial
 * object.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The SHOUTcast status of a live stream, as its status page /7.html gives it:
 * {@code <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>}.
 * A non-zero status means the stream is online.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo() {
        currentListeners = 0;
        status = 0;
        peakListeners = 0;
        maxListeners = 0;
        uniqueListeners = 0;
        bitrate = 0;
        // An empty title, not null, so getDescription holds its promise for EMPTY as well.
        songTitle = "";
    }

    /**
     * Parses a status page. The tags are dropped and the text split at its first six commas,
     * so a song title may hold commas: "3,1,9,32,7,128,Song, Live" is 3 listeners of 7, online,
     * peak 9, max 32, 128 kbps, "Song, Live".
     *
     * @throws IllegalArgumentException (NumberFormatException among them) when the page is not a
     *         SHOUTcast status page
     */
    ShoutcastInfo(String html) {
        // Tags are stripped and whitespace trimmed first; the limit of 7 stops splitting after six
        // commas, so the title keeps any commas of its own.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as an error page, gives fewer than seven parts.
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status page");
        }
        // Each part is trimmed, so "3, 1" still parses; a part that is not a number throws
        // NumberFormatException.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    /** The no-info marker; callers compare with it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the page names none. */
    String getDescription() {
        return songTitle;
    }
}
