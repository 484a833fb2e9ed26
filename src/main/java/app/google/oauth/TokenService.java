package app.google.oauth;

import java.util.Map;

import retrofit2.x.j_2;
import retrofit2.x.n_2;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {

	/**
	 * The path is resolved against the base URL set in GoogleWebClient; the body string is sent
	 * unchanged.
	 */
	@n_2("token")
	retrofit2.b<TokenResponse> fetchToken(@j_2 Map<String, String> headers, @retrofit2.x.a String body);
}
