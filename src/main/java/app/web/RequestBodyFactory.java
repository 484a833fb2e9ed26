package app.web;

import java.io.InputStream;

import kotlin.x.d.o_2;

import l.b0;
import l.v;

public final class RequestBodyFactory {

    public final b0 create(v mediaType, InputStream inputStream) {
        o_2.d(mediaType, "mediaType");
        o_2.d(inputStream, "inputStream");
        return new StreamRequestBody(mediaType, inputStream);
    }
}
