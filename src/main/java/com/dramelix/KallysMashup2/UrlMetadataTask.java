package com.dramelix.KallysMashup2;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status from the SHOUTCAST page /7.html on the stream's host and
 * port, and hands it to the callback.
 */
public class UrlMetadataTask extends BackgroundTask<String, Void, StreamInfo> {
    /** The page could not be read. */
    static final int ERROR_READ = -1;
    /** The page was read but is not a SHOUTCAST status line. */
    static final int ERROR_PARSE = -3;

    public interface Callback {
        void onStreamInfo(StreamInfo info);

        void onError(String message, int code);
    }

    private final Callback callback;
    private String streamUrl;
    private int errorCode;

    public UrlMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String body;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTCAST server sends the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_READ;
            return null;
        }

        // The song title comes last and may itself hold commas.
        String[] parts = Html.fromHtml(body).toString().trim().split(",", 7);
        try {
            return new StreamInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), parts[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_PARSE;
            return null;
        }
    }

    /** A failed fetch is reported with the stream's URL, then the stream is shown without details. */
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onStreamInfo(info);
        } else {
            callback.onError(streamUrl, errorCode);
            callback.onStreamInfo(StreamInfo.empty());
        }
    }
}
