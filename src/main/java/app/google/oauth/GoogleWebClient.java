package app.google.oauth;

import e.b.a.a.a.a.c;

import java.util.Map;

import kotlin.t.d0;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.d_2;

import l.v;

import retrofit2.q;
import retrofit2.r;
import retrofit2.w.b.k_2;

import rs.lib.mp.b0.h_2;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
	private final TokenService service;

	public GoogleWebClient() {
		kotlinx.serialization.json.a json = new kotlinx.serialization.json.a(new d_2(false, true, false, false, false, true, false, null, false, null, null, 2013, null), null, 2, null);
		v mediaType = v.c("application/json");
		r.b builder = new r.b();
		builder.f(h_2.a());
		builder.b("https://oauth2.googleapis.com/");
		builder.a(k_2.f());
		Intrinsics.checkNotNullExpressionValue(mediaType, "mediaType");
		builder.a(c.a(json, mediaType));
		// The Retrofit service is built once per client and reused for every request.
		Object created = builder.d().b(TokenService.class);
		Intrinsics.checkNotNullExpressionValue(created, "retrofit.create(WebService::class.java)");
		this.service = (TokenService) created;
	}

	/**
	 * Exchanges an authorization code for tokens. Returns null when the HTTP status is not
	 * successful or the body is empty. I/O failures from execute() are not caught here.
	 */
	public final TokenResponse requestToken(String clientId, String clientSecret, String code) {
		Intrinsics.checkNotNullParameter(clientId, "clientId");
		Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
		Intrinsics.checkNotNullParameter(code, "code");
		// Form-encoded body for the authorization code exchange
		String sb = "code=" + code +
		"&" + "client_id=" + clientId +
		"&redirect_url" + "=&" +
		"grant_type" + "=" + "authorization_code" + "&" +
		"client_secret" + "=" + clientSecret;
		Intrinsics.checkNotNullExpressionValue(sb, "sb.toString()");
		// Headers are passed per call because the body is sent as a prebuilt raw string, not as
		// annotated fields.
		Map<String, String> headers = d0.g(kotlin.o_2.a("Content-Type", "application/x-www-form-urlencoded"), kotlin.o_2.a("Accept", "application/json"));
		// execute() blocks the calling thread until the response arrives.
		q<TokenResponse> response = this.service.fetchToken(headers, sb).execute();

		n.a.d_2.o("GoogleWebClient", "token: reponse code=" + response.b());
		Intrinsics.checkNotNullExpressionValue(response, "response");
		// On failure the error body is only logged, so callers cannot tell an HTTP error from an
		// empty body.
		if (!response.e()) {
			l.d0 errorBody = response.d();
			if (errorBody != null) {
				n.a.d_2.o("GoogleWebClient", "token: error " + errorBody.L());
			}
			return null;
		}
		TokenResponse tokenResponse = response.a();
		if (tokenResponse == null) return null;
		Intrinsics.checkNotNullExpressionValue(tokenResponse, "response.body() ?: return null");
		return tokenResponse;
	}
}
