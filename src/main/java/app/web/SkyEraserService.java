package app.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.log.Logger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.x.d.y;

import l.a0;
import l.b0;
import l.c0;
import l.d0;
import l.v;
import l.x;

import rs.lib.util.Assertions;

public final class SkyEraserService {

    public final Bitmap predict(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Logger.log("SkyEraserWebService", "predict");
        x client = new x();
        v mediaType = v.c("image/jpeg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        Assertions.assertTrue(compressed, "Failed to  compress!");
        if (!compressed) {
            return null;
        }
        byte[] bytes = stream.toByteArray();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        RequestBodyFactory bodyFactory = new RequestBodyFactory();
        Intrinsics.checkNotNullExpressionValue(mediaType, "MEDIA_TYPE_MARKDOWN");
        b0 create = bodyFactory.create(mediaType, byteArrayInputStream);

        a0.a builder = new a0.a();
        builder.o("http://sky-eraser.example:1111/predict");
        builder.k(create);
        a0 request = builder.b();
        try {
            c0 response = client.b(request).execute();
            Intrinsics.checkNotNullExpressionValue(response, "response");
            Logger.info("SkyEraserWebService", "predict: response ok=" + response.A());
            if (!response.A()) {
                return null;
            }
            y ref = new y();
            d0 responseBody = response.a();
            ref.a = BitmapFactory.decodeStream(responseBody == null ? null : responseBody.a());
            return (Bitmap) ref.a;
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
