package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** A person who comments. */
@Serializable
class Commenter(val commenterHex: String, val name: String, val photoUri: String = "")
