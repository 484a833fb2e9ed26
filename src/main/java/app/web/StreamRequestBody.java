package app.web;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import l.b0;
import l.v;

import m.g_2;
import m.p_2;

import yo.lib.utils.IoUtils;

public final class StreamRequestBody extends b0 {
    final v mediaType;
    final InputStream inputStream;

    StreamRequestBody(v mediaType, InputStream inputStream) {
        this.mediaType = mediaType;
        this.inputStream = inputStream;
    }


    // Content length: the bytes still available in the stream
    @Override
    public long a() {
        try {
            return (long) inputStream.available();
        } catch (IOException unused) {
            return 0;
        }
    }


    // Content type
    @Override
    public v b() {
        return mediaType;
    }

    // Writes the whole stream to the sink, then closes the stream
    @Override
    public void h(g_2 sink) {
        Intrinsics.checkNotNullParameter(sink, "sink");
        try {
            sink.F(p_2.l(inputStream));
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }
}
