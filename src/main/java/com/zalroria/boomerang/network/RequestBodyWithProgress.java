/*
 * Every chunk the wrapped body writes passes through a forwarding sink, which adds the chunk's
 * size to a running total and gives the listener that total and the body's length.
 */
package com.zalroria.boomerang.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports to the listener how many of its bytes have been written, after
 * each chunk.
 */
public class RequestBodyWithProgress extends RequestBody {

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody body;
    private final Listener listener;

    public RequestBodyWithProgress(RequestBody body, Listener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; an OkHttp body returns -1 when its length is unknown, and that
        // value is passed on unchanged.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Counting after the write means a write that throws is never reported as
                // progress.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.onRequestProgress(bytesWritten, contentLength);
            }
        });
        body.writeTo(countingSink);
        // Without this flush, bytes left in countingSink's buffer would not reach sink and would
        // not be counted.
        countingSink.flush();
    }
}
