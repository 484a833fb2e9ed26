/*
 * Wraps a media type and an input stream into a StreamRequestBody for an OkHttp upload; both
 * arguments must be non-null.
 */
package app.web;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class RequestBodyFactory {

    public final RequestBody create(MediaType mediaType, InputStream inputStream) {
        Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        return new StreamRequestBody(mediaType, inputStream);
    }
}
