/*
 * Copies one stream into another through a 4096-byte buffer.
 */
package com.dortevik.office.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies every byte of in to out and flushes out. A null in (an error response without a
     * body) copies nothing. Neither stream is closed here.
     */
    public static void writeInputStream(InputStream in, OutputStream out) throws IOException {
        if (in != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // read may fill fewer bytes than the buffer holds, so only count bytes are written; -1
            // marks the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        // Runs even when in is null, so out is always flushed.
        out.flush();
    }
}
