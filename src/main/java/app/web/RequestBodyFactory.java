package app.web;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import l.b0;
import l.v;

public final class RequestBodyFactory {

    public final b0 create(v mediaType, InputStream inputStream) {
        Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        return new StreamRequestBody(mediaType, inputStream);
    }
}
