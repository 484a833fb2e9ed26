package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** A new commenter token, signed in later with authenticate. */
@Serializable
class CommenterTokenResponse(val success: Boolean = false, val commenterToken: String? = null)
