package com.obbetro.Nissa.Sabyan.OffLine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The ID3 tags of an MP3 track: title, artist, album and year, each empty (never null) when the
 * tags lack it. {@link #read} takes the values of the ID3v2 tag at the start of the file and fills
 * the ones it lacks from the ID3v1 tag in the last 128 bytes.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(new String[4]);
    private static final int TITLE = 0;
    private static final int ARTIST = 1;
    private static final int ALBUM = 2;
    private static final int YEAR = 3;
    private static final int V1_LENGTH = 128;
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String[] values) {
        title = values[TITLE] != null ? values[TITLE] : "";
        artist = values[ARTIST] != null ? values[ARTIST] : "";
        album = values[ALBUM] != null ? values[ALBUM] : "";
        year = values[YEAR] != null ? values[YEAR] : "";
    }

    /** The no-tags marker; callers compare with it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /**
     * Reads the tags of the file in the stream, which starts at the file's first byte.
     *
     * @param length the file's length, or -1 when unknown (then the whole stream is read to find
     *               its last 128 bytes)
     * @return the tags, or null when the file has neither an ID3v2 nor an ID3v1 tag
     */
    static TrackMetadata read(InputStream in, long length) throws IOException {
        String[] values = new String[4];
        boolean tagged = false;
        byte[] header = new byte[10];
        int position = readFully(in, header, header.length);
        byte[] buffer = new byte[8192];
        int kept = 0;
        if (position == header.length && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncsafe(header, 6)];
            position += readFully(in, tag, tag.length);
            readV2(tag, header[3], header[5], values);
            tagged = true;
        } else {
            // The bytes read so far may be part of a short file's last 128.
            System.arraycopy(header, 0, buffer, 0, position);
            kept = position;
        }
        long toSkip = length - V1_LENGTH - position;
        while (toSkip > 0) {
            long skipped = in.skip(toSkip);
            if (skipped <= 0) {
                break;
            }
            toSkip -= skipped;
        }
        // Keeps the last 128 bytes at the start of the buffer.
        int count;
        while ((count = in.read(buffer, kept, buffer.length - kept)) > 0) {
            kept += count;
            if (kept > V1_LENGTH) {
                System.arraycopy(buffer, kept - V1_LENGTH, buffer, 0, V1_LENGTH);
                kept = V1_LENGTH;
            }
        }
        if (kept == V1_LENGTH && buffer[0] == 'T' && buffer[1] == 'A' && buffer[2] == 'G') {
            fill(values, TITLE, latin1(buffer, 3, 30));
            fill(values, ARTIST, latin1(buffer, 33, 30));
            fill(values, ALBUM, latin1(buffer, 63, 30));
            fill(values, YEAR, latin1(buffer, 93, 4));
            tagged = true;
        }
        return tagged ? new TrackMetadata(values) : null;
    }

    /**
     * Reads the text frames of an ID3v2.2, v2.3 or v2.4 tag (the bytes after its 10-byte header).
     * v2.2 has 3-letter frame ids and 3-byte sizes, v2.3 4-byte sizes, v2.4 syncsafe ones.
     */
    private static void readV2(byte[] tag, int version, int flags, String[] values) {
        int position = 0;
        if ((flags & 0x40) != 0 && version >= 3) {
            // The extended header: its v2.3 size leaves out its own 4 bytes, its v2.4 one does not.
            position = version == 3 ? int32(tag, 0) + 4 : syncsafe(tag, 0);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (position >= 0 && position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, LATIN_1);
            int size;
            if (version == 2) {
                size = (int32(tag, position + 2) & 0xFFFFFF);
            } else if (version == 3) {
                size = int32(tag, position + 4);
            } else {
                size = syncsafe(tag, position + 4);
            }
            position += headerLength;
            if (size < 0 || position + size > tag.length) {
                break;
            }
            int field = fieldOf(id);
            if (field >= 0 && values[field] == null) {
                values[field] = text(tag, position, size);
            }
            position += size;
        }
    }

    private static int fieldOf(String id) {
        switch (id) {
            case "TIT2": case "TT2":
                return TITLE;
            case "TPE1": case "TP1":
                return ARTIST;
            case "TALB": case "TAL":
                return ALBUM;
            case "TYER": case "TDRC": case "TYE":
                return YEAR;
            default:
                return -1;
        }
    }

    /**
     * A text frame: an encoding byte (0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE,
     * 3 UTF-8), then the text, which ends at its first NUL.
     */
    private static String text(byte[] data, int offset, int length) {
        if (length < 1) {
            return "";
        }
        String charset;
        switch (data[offset]) {
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String text = new String(data, offset + 1, length - 1, Charset.forName(charset));
        int end = text.indexOf('\u0000');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static String latin1(byte[] data, int offset, int length) {
        String text = new String(data, offset, length, LATIN_1);
        int end = text.indexOf('\u0000');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** An ID3v1 value only fills a field the ID3v2 tag left empty. */
    private static void fill(String[] values, int field, String value) {
        if ((values[field] == null || values[field].length() == 0) && value.length() > 0) {
            values[field] = value;
        }
    }

    private static int syncsafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
    }

    private static int int32(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /** Reads up to length bytes, fewer only at the end of the stream; returns how many. */
    private static int readFully(InputStream in, byte[] data, int length) throws IOException {
        int total = 0;
        int count;
        while (total < length && (count = in.read(data, total, length - total)) > 0) {
            total += count;
        }
        return total;
    }
}
