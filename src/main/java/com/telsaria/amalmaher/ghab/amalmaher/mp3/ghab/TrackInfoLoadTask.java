/*
 * doInBackground derives the page URL, fetches it with read and turns the body into a TrackInfo
 * with parse. It stores streamUrl and an error code in fields, which onPostExecute reads to report
 * the result. A null result is the failure signal throughout: each failing step sets errorCode and
 * returns null.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from its SHOUTcast-style server: executed with the stream
 * URL, it reads http(s)://host:port/7.html, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Its Listener gets onTrackInfoError(streamUrl, code) on failure and then onTrackInfoLoaded with
 * the TrackInfo, or TrackInfo.empty() on failure.
 */
public class TrackInfoLoadTask extends MetadataLoadTask<String, TrackInfo> {

    /** The server has no statistics page for this stream (bad URL or an HTTP error status). */
    private static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or stopped answering; worth trying again later. */
    private static final int ERROR_CONNECTION = -2;
    /** The server sent a page, but it does not hold the statistics. */
    private static final int ERROR_BAD_PAGE = -3;

    /**
     * Applies to both connecting and reading, so an unresponsive server fails after about 10 s in
     * each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Greedy and DOTALL: the match runs from the first <body> to the last </body>, across lines,
     * in any letter case.
     */
    private static final Pattern BODY =
      Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the statistics of the stream on the main thread. */
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo info);

        /**
         * streamUrl is the URL the task was executed with. code: -1 the server has no statistics
         * page (bad URL or HTTP error status), -2 the server could not be reached or timed out,
         * -3 the page it sent does not hold the statistics.
         */
        void onTrackInfoError(String streamUrl, int code);
    }

    private final Listener infoListener;
    /**
     * Set by doInBackground for onPostExecute. errorCode means something only when the result is
     * null.
     */
    private String streamUrl;
    private int errorCode;

    public TrackInfoLoadTask(Listener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        streamUrl = params[0];
        URL page;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the protocol, host and port and drops the stream's path and query. A URL with
            // no port has -1, which keeps the protocol's default port.
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode also sends the request. A connection failure throws IOException here
            // and ends as ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            TrackInfo info = parse(read(connection));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                // Disconnected on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            // On failure the listener hears the error first and then gets the empty value, so
            // onTrackInfoLoaded is called exactly once either way.
            infoListener.onTrackInfoError(streamUrl, errorCode);
            info = TrackInfo.empty();
        }
        infoListener.onTrackInfoLoaded(info);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder text = new StringBuilder();
        // Decoded as UTF-8 whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    /** Returns null unless the page's body holds six numbers and a song title. */
    private static TrackInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The song title may itself hold commas, so it is everything after the sixth one.
        String[] fields = body.group(1).split(",", 7);
        // For example, the body "12,1,40,100,30,128,Song, part 2" gives seven fields, the last one
        // "Song, part 2". A body with fewer than six commas gives null.
        if (fields.length < 7) {
            return null;
        }
        // The title and each number are trimmed of spaces around the commas.
        TrackInfo info = new TrackInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-integer field makes the whole page count as bad.
            return null;
        }
        return info;
    }
}
