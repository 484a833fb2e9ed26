/*
 * Exchanges an OAuth authorization code for a token by POSTing a form-encoded string through a
 * TokenService that the constructor builds once. The constructor wires the shared OkHttp client, a
 * base URL taken from the google.token.url system property, a scalars converter for the raw String
 * body and a lenient JSON converter for TokenResponse. requestToken runs the call synchronously on
 * the calling thread, logs the status, and returns null for a non-success status or an empty body.
 */
package app.google.oauth;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rs.lib.mp.network.OkHttpClientProvider;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
	private final TokenService service;

	public GoogleWebClient() {
		// Ignoring unknown keys lets TokenResponse decode even when the endpoint returns fields it
		// does not declare.
		Json json = JsonKt.Json(Json.Default, b -> { b.setIgnoreUnknownKeys(true); b.setPrettyPrint(true); return Unit.INSTANCE; });
		MediaType mediaType = MediaType.parse("application/json");
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.client(OkHttpClientProvider.getClient());
		// The token endpoint's address is a setting (runs point it at a replacement on this machine).
		builder.baseUrl(System.getProperty("google.token.url", "https://oauth2.googleapis.com/"));
		// Retrofit tries converters in the order they are added, so scalars goes first and sends
		// the String @Body as is rather than letting the JSON converter encode it as a quoted JSON
		// string.
		builder.addConverterFactory(ScalarsConverterFactory.create());
		Intrinsics.checkNotNullExpressionValue(mediaType, "mediaType");
		builder.addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType));
		this.service = builder.build().create(TokenService.class);
		Intrinsics.checkNotNullExpressionValue(this.service, "retrofit.create(WebService::class.java)");
	}

	/**
	 * Blocks in execute(), and network failures surface as IOException. For code "abc", id "x" and
	 * secret "s" the body is
	 * "code=abc&client_id=x&redirect_uri=&grant_type=authorization_code&client_secret=s". Values
	 * are joined exactly as passed, and redirect_uri is sent empty.
	 */
	public final TokenResponse requestToken(String clientId, String clientSecret, String code) throws IOException {
		Intrinsics.checkNotNullParameter(clientId, "clientId");
		Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
		Intrinsics.checkNotNullParameter(code, "code");
		// Form-encoded body for the authorization code exchange
		String sb = "code=" + code +
		"&" + "client_id=" + clientId +
		"&redirect_uri" + "=&" +
		"grant_type" + "=" + "authorization_code" + "&" +
		"client_secret" + "=" + clientSecret;
		Intrinsics.checkNotNullExpressionValue(sb, "sb.toString()");
		Map<String, String> headers = MapsKt.mapOf(TuplesKt.to("Content-Type", "application/x-www-form-urlencoded"), TuplesKt.to("Accept", "application/json"));
		Response<TokenResponse> response = this.service.fetchToken(headers, sb).execute();

		Log.d("GoogleWebClient", "token: reponse code=" + response.code());
		Intrinsics.checkNotNullExpressionValue(response, "response");
		if (!response.isSuccessful()) {
			// string() consumes the error stream, so the body can be read only once here.
			ResponseBody errorBody = response.errorBody();
			if (errorBody != null) {
				Log.d("GoogleWebClient", "token: error " + errorBody.string());
			}
			return null;
		}
		TokenResponse tokenResponse = response.body();
		if (tokenResponse == null) return null;
		Intrinsics.checkNotNullExpressionValue(tokenResponse, "response.body() ?: return null");
		return tokenResponse;
	}
}
