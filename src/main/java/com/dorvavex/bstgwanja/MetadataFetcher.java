/*
 * Turns a stream URL into a station status: fetch derives the /7.html address on the stream's host
 * and port, downloads it with 10-second timeouts, and hands the text to parse, which reads the
 * comma-separated status line into a ShoutcastMetadata. Failures leave fetch as a FetchException
 * carrying one of the three negative error codes, chosen by the stage that failed.
 */
package com.dorvavex.bstgwanja;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a SHOUTcast station's status line, /7.html on the stream's host and port.
 */
public class MetadataFetcher {
    /** The station cannot be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The stream URL is not a URL. */
    static final int ERROR_BAD_URL = -2;
    /** The status page cannot be read. */
    static final int ERROR_UNREADABLE = -3;

    public interface ResultCallback {
        void onResult(ShoutcastMetadata metadata);

        void onError(String errorMsg, int statusCode);
    }

    /** A fetch that failed, with one of the error codes. */
    static class FetchException extends Exception {
        /**
         * One of ERROR_UNREACHABLE, ERROR_BAD_URL or ERROR_UNREADABLE, as fetch sets it.
         */
        final int code;

        FetchException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static ShoutcastMetadata fetch(String streamUrl) throws FetchException {
        URL url;
        try {
            URL stream = new URL(streamUrl);
            url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            throw new FetchException(ERROR_BAD_URL, e.getMessage());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code;
            try {
                // Only a failure to get any response counts as unreachable; later read failures
                // count as unreadable.
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new FetchException(ERROR_UNREACHABLE, e.toString());
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new FetchException(ERROR_UNREADABLE, "HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                StorageUtils.copy(in, bytes);
            }
            ShoutcastMetadata metadata = parse(bytes.toString("UTF-8"));
            if (metadata == null) {
                throw new FetchException(ERROR_UNREADABLE, "Unreadable status page");
            }
            return metadata;
        } catch (IOException e) {
            throw new FetchException(ERROR_UNREADABLE, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page's line "current,status,peak,max,unique,bitrate,title".
     *
     * @return the metadata, or null when the page holds no such line.
     */
    static ShoutcastMetadata parse(String html) {
        // Strips tags, then splits into at most seven fields so commas in the title survive:
        // "<body>3,1,10,32,5,128,A, B</body>" gives 3 listeners, status 1, peak 10, max 32, unique
        // 5, bitrate 128 and title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
