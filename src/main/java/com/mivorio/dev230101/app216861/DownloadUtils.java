/*
 * Fetches a URL over HTTP and saves the response body to a local file, reporting progress to a
 * ProgressListener as bytes arrive. Non-2xx statuses and any listed MIME type end the call with an
 * IOException before anything is written. The body is streamed into a ".part" file beside the
 * target, and only a complete copy that the listener lets through is renamed to the target. The
 * listener is told the total size once, then polled every interval bytes and once more at the end;
 * returning true stops the copy and the part file is deleted.
 */
package com.mivorio.dev230101.app216861;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a remote file to local storage for {@link FileDownloader}.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** Returns true to stop the copy. */
        boolean onProgress(long copiedBytes);

        /**
         * Receives getContentLength(), which is -1 when the server sends no length, so listeners
         * must not divide by it unchecked.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes between onProgress calls; with 0 every read triggers a call, since each read
         * returns at least one byte.
         */
        int getProgressInterval();
    }

    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the type.
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            // Written beside the target and renamed at the end, so a stopped or failed copy never
            // leaves a file that looks complete.
            final File partFile = new File(file.getAbsolutePath() + ".part");
            boolean finished = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                final long interval = listener.getProgressInterval();
                long copied = 0;
                // The next call is due interval bytes after the last reported count, not at fixed
                // multiples: with interval 65536 and 8192-byte reads the first call comes at
                // 65536, but if uneven reads reach 70000 first, the next is due at 135536.
                long nextProgress = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied >= nextProgress) {
                        nextProgress = copied + interval;
                        if (listener.onProgress(copied)) {
                            // Leaves without renaming; finished stays false, so the finally block
                            // deletes the part file.
                            return;
                        }
                    }
                }
                // Closed before the final report and the rename so every byte is flushed to disk;
                // closing again in the finally block has no further effect.
                out.close();
                // Always reported once more with the full count, even when the last interval was
                // not reached, so the listener sees the final size; a true here still discards the
                // finished copy.
                if (listener.onProgress(copied)) {
                    return;
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file.getAbsolutePath());
                }
                finished = true;
            } finally {
                out.close();
                in.close();
                if (!finished) {
                    // Reached on a stop, a failed rename or any exception during the copy.
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
