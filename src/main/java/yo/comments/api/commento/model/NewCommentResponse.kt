/*
 * Server reply to posting a comment: the new comment's hex or a message.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

@Serializable
class NewCommentResponse(val success: Boolean = false, val commentHex: String? = null, val message: String? = null)
