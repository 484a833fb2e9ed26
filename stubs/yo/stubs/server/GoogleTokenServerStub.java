// Replacement for Google's OAuth token endpoint (Google sign-in is not here): exchanges a server
// auth code that the sign-in stand-in (stubs/app/auth/google/GoogleSignIn.kt) issued for an access
// token, which the comments server replacement accepts.
package yo.stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST url/token with the form body code, client_id, client_secret, redirect_uri,
 * grant_type=authorization_code: {"access_token", "token_type": "Bearer", "expires_in" (s)}.
 * A code is good once, and only for the client id it was issued to. Errors: 400 {"error":
 * "unsupported_grant_type" | "invalid_request" (no redirect_uri) | "invalid_grant"}. Codes and
 * tokens are kept for the whole run, so that the sign-in stand-in and the comments replacement
 * reach them.
 */
public final class GoogleTokenServerStub extends StubServer {
    /** A Google account. */
    public record Account(String email, String name) {}

    private record Grant(Account account, String clientId) {}

    private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Account> TOKENS = new ConcurrentHashMap<>();

    public static GoogleTokenServerStub start() {
        return listen(new GoogleTokenServerStub());
    }

    /** A new one-time server auth code of the account for the client id. */
    public static String issueCode(Account account, String clientId) {
        String code = UUID.randomUUID().toString();
        CODES.put(code, new Grant(account, clientId));
        return code;
    }

    /** The account an access token was issued to; null for an unknown token. */
    public static Account accountOf(String accessToken) {
        return accessToken == null ? null : TOKENS.get(accessToken);
    }

    @Override
    protected Answer answer(Map<String, String> form) {
        if (!"authorization_code".equals(form.get("grant_type"))) return oauthError("unsupported_grant_type");
        if (!form.containsKey("redirect_uri")) return oauthError("invalid_request");
        Grant grant = CODES.get(String.valueOf(form.get("code")));
        // This stub ignores client_secret and the redirect_uri value, unlike Google, which rejects
        // a wrong secret or a mismatched redirect.
        if (grant == null || !grant.clientId().equals(form.get("client_id"))) return oauthError("invalid_grant");
        CODES.remove(form.get("code"));
        String token = UUID.randomUUID().toString().replace("-", "");
        // Kept for good; Google's expire.
        TOKENS.put(token, grant.account());
        return new Answer(200, obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    private static Answer oauthError(String error) {
        return new Answer(400, obj("error", error));
    }
}
