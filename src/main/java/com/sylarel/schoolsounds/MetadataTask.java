/*
 * Builds the status URL from the stream URL's scheme, host and port, fetches a few kilobytes of it
 * and splits the tag-stripped text into StreamInfo fields. Any failure, from a bad URL to a
 * non-200 reply or an unparsable number, yields StreamInfo.empty() instead of an exception.
 */
package com.sylarel.schoolsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream, read from its server's Shoutcast v1 status page (/7.html).
 */
public class MetadataTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;
    /** The status line is short; a server that streams audio instead is not read on. */
    private static final int MAX_BODY_BYTES = 4096;

    public MetadataTask(final TrackInfoTaskCompletion completion) {
        super(completion);
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer 7.html only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The limit is checked before each read, so up to one buffer past it can be kept: 4095
            // bytes plus one more 1024-byte read gives 5119.
            while (body.size() < MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Malformed UTF-8, such as a character cut at the limit, is decoded to replacement
            // characters rather than throwing.
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song" inside html tags; the song may hold
     * commas itself.
     */
    private static StreamInfo parse(final String body) {
        // Example: "<body>12,1,40,500,300,128,Artist - A, B</body>" gives the song "Artist - A,
        // B", because the limit of 7 leaves later commas in the last field.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        // A non-numeric field throws NumberFormatException, which doInBackground turns into an
        // empty result.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.totalListeners = Integer.parseInt(fields[4].trim());
        info.bitRate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
