/*
 * Fetches and parses a station's status line for the player. load runs on the TrackInfoLoader
 * worker thread. statusPageUrl turns the stream uri into the page address, and fetch downloads at
 * most MAX_BODY_BYTES and decodes them with the charset from the response header. parse then turns
 * the text into a TrackMetadata, with the title passed through decodeEntities. The listener gets
 * the result or the exception on the main thread through onLoaded or onFailed.
 */
package com.selberia.radioBanten;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a Shoutcast-style station's status page, scheme://host:port/7.html of the stream uri. Its
 * body is one line of comma-separated values: current listeners, stream status (1 online,
 * 0 offline), peak listeners, max listeners, unique listeners, bitrate and the song title, which
 * is the rest of the line and may hold commas itself.
 */
public class StreamInfoTask extends TrackInfoLoader<String> {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    // The page is one short line; this bound keeps a server that answers with audio from being
    // read for ever.
    private static final int MAX_BODY_BYTES = 16 * 1024;
    /**
     * Also serves as the split limit in parse, so the title field keeps any commas it holds.
     */
    private static final int FIELD_COUNT = 7;

    /**
     * May be null; both callbacks check it.
     */
    private final OnStreamInfoListener listener;

    public StreamInfoTask(OnStreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(String streamUri) throws Exception {
        return parse(fetch(statusPageUrl(streamUri)));
    }

    @Override
    protected void onLoaded(TrackMetadata trackMetadata) {
        if (listener != null)
            listener.onComplete(trackMetadata);
    }

    @Override
    protected void onFailed(Exception error) {
        if (listener != null)
            listener.onError(error);
    }

    /** "http://host:8000/stream" gives "http://host:8000/7.html". */
    static URL statusPageUrl(String streamUri) throws IOException {
        URI uri;
        try {
            // Surrounding spaces would otherwise make URI reject the string.
            uri = new URI(streamUri.trim());
        }
        catch (URISyntaxException e) {
            throw new IOException("Bad stream uri: " + streamUri, e);
        }
        // A uri without a scheme gives "" and is rejected below.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
        if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null)
            throw new IOException("Not an http stream: " + streamUri);
        // getPort returns -1 when the uri names no port, which URL takes as the scheme's default
        // port; the stream's own path and query are dropped.
        return new URL(scheme, uri.getHost(), uri.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Such servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + url);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Each read asks only for the room that is left, so the body stops at exactly
                // 16,384 bytes. After four full 4,096-byte reads, the size test ends the loop and
                // the rest of the answer is never read.
                while (body.size() < MAX_BODY_BYTES
                        && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BODY_BYTES - body.size()))) != -1)
                    body.write(buffer, 0, n);
            }
            finally {
                in.close();
            }
            // Decoding happens after the bound, so a multi-byte character cut at the limit turns
            // into a replacement character.
            return new String(body.toByteArray(), charsetOf(connection.getContentType()));
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1. A missing parameter gives UTF-8, and
     * so does a name that Charset.forName rejects, since its unsupported-name and illegal-name
     * errors are both IllegalArgumentException.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                // Case is ignored, so "Charset=" matches too; 8 is the length of "charset=".
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    }
                    catch (IllegalArgumentException ignored) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * The tags are stripped and the first non-blank line is split into seven fields, the last
     * (the song title, HTML entities decoded) taking the rest of the line. Fewer fields give an
     * IOException, a field that is not a number a NumberFormatException.
     */
    static TrackMetadata parse(String body) throws IOException {
        if (body == null)
            throw new IOException("No status page");
        // "<html><body>12,1,30,100,45,128,Artist - Song</body></html>" becomes
        // "12,1,30,100,45,128,Artist - Song".
        String text = body.replaceAll("<[^>]*>", "");
        String line = null;
        // Splits on Windows, Unix and old Mac line ends, and skips blank lines before the status
        // line.
        for (String candidate : text.split("\r?\n|\r")) {
            if (candidate.trim().length() > 0) {
                line = candidate.trim();
                break;
            }
        }
        if (line == null)
            throw new IOException("Empty status page");

        // With limit 7, splitting stops after the sixth comma, so "…,128,Artist, Live" gives
        // fields[6] = "Artist, Live". Trailing empty fields are kept, so an empty title still
        // counts as a field.
        String[] fields = line.split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT)
            throw new IOException("Status page has " + fields.length + " fields, " + FIELD_COUNT + " expected: " + line);

        TrackMetadata metadata = new TrackMetadata(decodeEntities(fields[6]));
        // Each number is trimmed first, so "12 , 1" parses; a field that is not a number throws
        // out of load and reaches onFailed.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.totalListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }

    /** &amp; &lt; &gt; &quot; &apos; and numeric references; anything else is kept as written. */
    static String decodeEntities(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only an ampersand starts a candidate reference; every other character is copied as
            // it is.
            int end = c == '&' ? s.indexOf(';', i) : -1;
            // end > i + 1 rules out "&;", and end - i <= 10 limits the name to nine characters.
            // For example "&#x41;" gives the name "#x41" and so "A".
            String decoded = end > i + 1 && end - i <= 10 ? entity(s.substring(i + 1, end)) : null;
            if (decoded != null) {
                out.append(decoded);
                // A decoded reference is skipped as a whole; an unknown one such as "& b;" keeps
                // its ampersand, and decoding goes on with the next character.
                i = end + 1;
            }
            else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        if ("amp".equals(name)) return "&";
        if ("lt".equals(name)) return "<";
        if ("gt".equals(name)) return ">";
        if ("quot".equals(name)) return "\"";
        if ("apos".equals(name)) return "'";
        if (name.startsWith("#")) {
            try {
                // "#x" alone makes parseInt see "" and throw, and "#-5" parses to -5, which the
                // code point test refuses; both are kept as written.
                int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                if (Character.isValidCodePoint(code))
                    return new String(Character.toChars(code));
            }
            catch (NumberFormatException ignored) {
                // not a reference: kept as written
            }
        }
        return null;
    }
}
