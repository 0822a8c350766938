/*
 * Fetches the status page of a stream server on the AsyncTask background thread and turns it into
 * a TrackInfo2. doInBackground records the URL and an error code in fields that onPostExecute
 * reads on the main thread. There the listener gets onError first if something failed, and then
 * onResolved. An AsyncTask runs only once, so these fields belong to a single fetch.
 */
package com.ixlevan.usakentucky;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream's server: {@code scheme://host:port/7.html}, whose body is
 * the line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle" inside html tags. Executed with the stream URL.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

    /** The status page could not be fetched. */
    static final int ERROR_CONNECTION = -1;
    /** The page is not a status line. */
    static final int ERROR_PAGE = -3;

    /**
     * Applies to connecting and to reading alike; a timeout throws an IOException and ends the
     * task with ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /** Receives the status, on the main thread. */
    interface Listener {

        /** Called last, with null when the status could not be read. */
        void onResolved(TrackInfo2 info);

        /**
         * Called before {@link #onResolved} when the status could not be read, with the stream
         * URL the task was given and {@link #ERROR_CONNECTION} or {@link #ERROR_PAGE}. Screens
         * that only need the null result leave it out.
         */
        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    /**
     * 0 means no error; it is set only in doInBackground, before the result is delivered.
     */
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            errorCode = ERROR_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResolved(info);
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the scheme, host and port and replaces the path: host h, port 8000, path /live
        // gives h:8000/7.html. A URL with no port gives -1, which keeps the scheme's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The whole body is buffered and decoded as UTF-8 only at the end, so a multi-byte
            // character split across two reads stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page, or null when it holds no status line. */
    private static TrackInfo2 parse(String page) {
        // The song title is everything after the sixth comma, commas included.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Example: <body>12,1,40,100,9,128,Band - Song, Live</body> loses its tags and splits into
        // seven fields, giving 12 current listeners, status 1, peak 40, max 100, 9 unique, 128
        // kbit/s and the title Band - Song, Live. Fewer than six commas means no status line.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // The first six fields must all be integers, with spaces around them allowed; a single
            // bad value rejects the whole page.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
