/*
 * Retrofit interface that POSTs a raw string body with caller-supplied headers to "token",
 * relative to the base URL.
 */
package app.google.oauth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {

	@POST("token")
	Call<TokenResponse> fetchToken(@HeaderMap Map<String, String> headers, @Body String body);
}
