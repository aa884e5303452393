package com.mivorio.dev230101.app216861;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page.
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String> {

    public ShoutcastInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            final URL streamUrl = new URL(urls[0]);
            // The host and port are the stream's own. When the URL names no port, getPort() is -1,
            // which the constructor takes as the protocol's default.
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // The server answers a client that is not a browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final String page;
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                // Reading stops early once the task is cancelled, and whatever was read so far is
                // still parsed.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            // A missing tag gives -1, and the substring or a parse below then fails, which ends in
            // the empty result.
            final int start = page.toLowerCase().indexOf("<body>");
            final int end = page.toLowerCase().indexOf("</body>");
            // currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle;
            // the song title may hold commas of its own.
            final String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
            final TrackInfo info = new TrackInfo();
            // A field that is not a number, as in "Server busy", throws NumberFormatException and
            // gives the empty result.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            // Six fields with no title give an empty title rather than a failure.
            info.setSongTitle(values.length > 6 ? values[6] : "");
            return info;
        } catch (Exception e) {
            // An unreachable server or a page not in the expected form both mean nothing is known.
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }
}
