package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** The commenter a token is signed in as; none when it is not signed in. */
@Serializable
class SelfResponse(val success: Boolean = false, val commenter: Commenter? = null)
