package yo.comments.google.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The OAuth token endpoint's answer to an authorization code. */
@Serializable
class TokenResponse(@SerialName("access_token") val accessToken: String)
