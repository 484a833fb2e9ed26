/*
 * An OkHttp request body that streams an InputStream. Its length comes from available(), which is
 * exact for in-memory streams such as the JPEG bytes built in SkyEraserService. writeTo closes the
 * stream, so each instance can send its data only once.
 */
package app.web;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import yo.lib.utils.IoUtils;

public final class StreamRequestBody extends RequestBody {
    final MediaType mediaType;
    final InputStream inputStream;

    StreamRequestBody(MediaType mediaType, InputStream inputStream) {
        this.mediaType = mediaType;
        this.inputStream = inputStream;
    }


    // Content length: the bytes still available in the stream
    @Override
    public long contentLength() {
        try {
            // An IOException reports a length of 0 instead of propagating.
            return inputStream.available();
        } catch (IOException unused) {
            return 0;
        }
    }


    // Content type
    @Override
    public MediaType contentType() {
        return mediaType;
    }

    // Writes the whole stream to the sink, then closes the stream
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        try {
            // Copies until the source is exhausted. Because the stream is closed below, a second
            // writeTo call finds it already consumed and closed.
            sink.writeAll(Okio.source(inputStream));
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }
}
