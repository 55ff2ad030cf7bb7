/*
 * Fetches a stream server's status page on an AsyncTask worker, parses its comma-separated line
 * into an AudioResult and delivers it on the main thread. doInBackground records in code why no
 * status came back; onPostExecute reads that field after the background work, so the listener
 * hears onMessage before onLoaded with the empty result.
 */
package com.elmemex.laguvirgounbukti;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page, /7.html at the server's root, whose
 * text reads "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song",
 * and hands it to the listener on the main thread. Without a status, the listener first gets
 * onMessage(the stream's url, a code below), then onLoaded(AudioResult.empty()).
 */
public class HtmlMetadataTask extends AsyncTask<String, Void, AudioResult> implements InfoLoadTask {

    /** The server answered the status page with an HTTP error: it has no status page. */
    public static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached or stopped answering; a later lookup may get through. */
    public static final int UNREACHABLE = -2;
    /** A page came back that is no stream status, as an HTML page or the stream itself. */
    public static final int NOT_A_STATUS = -3;

    /** The status page is a line; a longer answer is no status page. */
    private static final int MAX_PAGE_BYTES = 4096;

    private final AudioLoadListener listener;
    private String url;
    private int code;

    public HtmlMetadataTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends a client it takes for no browser the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as no status page, other 2xx codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = NO_STATUS_PAGE;
                return AudioResult.empty();
            }
            AudioResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                code = NOT_A_STATUS;
                return AudioResult.empty();
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            code = UNREACHABLE;
            return AudioResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (listener != null) {
            // code stays 0 when a status was found, so a successful lookup sends no message.
            if (code != 0) {
                listener.onMessage(url, code);
            }
            listener.onLoaded(result);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The 4096-byte limit is checked before each read, so up to 1023 more bytes of the
            // last buffer may be kept; an answer that never ends, such as the stream itself, is
            // cut off here instead of being read forever.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status the page's text tells, null when it tells none.
     */
    static AudioResult parse(String page) {
        // Html.fromHtml strips any markup around the line, and the limit of 7 keeps commas inside
        // the song title: "5,1,10,100,8,128,A, B" gives the song "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        AudioResult result = new AudioResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.currentSong = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
