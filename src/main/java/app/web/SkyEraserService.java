/*
 * Sends a bitmap to a remote service as a JPEG POST to "/predict" and decodes the response body as
 * a new bitmap. The call runs synchronously on the calling thread. It returns null when
 * compression fails, when the response is not successful, or when any exception occurs.
 */
package app.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.log.Logger;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.util.Assertions;

public final class SkyEraserService {

    public final Bitmap predict(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Logger.log("SkyEraserWebService", "predict");
        // A new OkHttpClient is built on every call, so no client state is shared between calls.
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("image/jpeg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // If the assertion does not throw, the check below still returns null.
        Assertions.assertTrue(compressed, "Failed to  compress!");
        if (!compressed) {
            return null;
        }
        byte[] bytes = stream.toByteArray();
        // The whole JPEG sits in memory, so the stream's available() count is the full upload
        // length that StreamRequestBody reports.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        RequestBodyFactory bodyFactory = new RequestBodyFactory();
        Intrinsics.checkNotNullExpressionValue(mediaType, "MEDIA_TYPE_MARKDOWN");
        RequestBody body = bodyFactory.create(mediaType, byteArrayInputStream);

        Request.Builder builder = new Request.Builder();
        builder.url(System.getProperty("skyeraser.server.url", "http://sky-eraser.example:1111") + "/predict");
        builder.post(body);
        Request request = builder.build();
        // try-with-resources closes the response only after decodeStream has read the body.
        try (Response response = client.newCall(request).execute()) {
            Intrinsics.checkNotNullExpressionValue(response, "response");
            Logger.info("SkyEraserWebService", "predict: response ok=" + response.isSuccessful());
            if (!response.isSuccessful()) {
                return null;
            }
            ResponseBody responseBody = response.body();
            // The body is decoded into a new Bitmap, and a missing body passes null to
            // decodeStream.
            return BitmapFactory.decodeStream(responseBody == null ? null : responseBody.byteStream());
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
