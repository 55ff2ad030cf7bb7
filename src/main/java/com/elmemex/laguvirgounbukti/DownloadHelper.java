/*
 * Streams one HTTP response into a file in a single blocking call, checking status and content
 * type before any byte is written and reporting progress to an optional listener. The output file
 * is deleted on every path that does not finish reading the body, so only a read that ends
 * normally leaves a file behind.
 */
package com.elmemex.laguvirgounbukti;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls. Asked once, after setTotalBytes.
         */
        int getChunkSize();

        /**
         * The length the server announced, 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Sends acceptHeader as Accept when given and refuses an answer whose MIME type is in
     * unacceptableMimeTypes. Progress is reported each time another getChunkSize() bytes are
     * written. A cancelled download returns normally; it and a failed one leave no file. Throws
     * IOException for a failure, an HTTP status other than 2xx or a refused MIME type.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode() sends the request, so the timeouts and the Accept header must be
            // set before it.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage()
                        + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, lowercased: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so the collection must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                }
            }
            // getContentLength() is -1 when the length is unknown; clamping to 0 gives listeners
            // the 0 their contract promises and switches off the short-body check below.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long chunkSize = 0;
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
                chunkSize = listener.getChunkSize();
            }

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                // With chunkSize 100000 and 8192-byte reads, the first report comes at 106496
                // bytes and the next at or after 206496; a chunk size of 0 reports after every
                // read.
                long nextReport = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (listener != null && written >= nextReport) {
                        nextReport = written + chunkSize;
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        if (listener.onProgress(written)) return;
                    }
                }
                // A body shorter than the announced length counts as a failure, which also deletes
                // the file.
                if (totalBytes > 0 && written < totalBytes) {
                    throw new IOException("Download ended after " + written + " of " + totalBytes
                            + " bytes: " + uri);
                }
                complete = true;
            } finally {
                // The nested finally blocks close the output and handle the file even when closing
                // the input throws.
                try {
                    in.close();
                } finally {
                    out.close();
                    if (!complete) file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
