package com.lorrerel.med_ghayti;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's /7.html page, on the stream's host and port.
 * The page's body holds one line: current listeners, status (1 = online), peak, max, unique,
 * bitrate and the song title, which may itself contain commas. Example:
 * "3,1,7,32,5,128,Artist - Song" gives 3 listeners of 5, online, peak 7, max 32, 128 kbit/s.
 * An unreachable server, an HTTP error such as 404, or a page in another form gives
 * TrackInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the status page, rather than the stream, to a browser's agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            return parse(read(connection));
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            StringBuilder html = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append('\n');
            }
            return html.toString();
        } finally {
            reader.close();
        }
    }

    private static TrackInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return TrackInfo.empty();
        }
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7) {
            return TrackInfo.empty();
        }
        try {
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
