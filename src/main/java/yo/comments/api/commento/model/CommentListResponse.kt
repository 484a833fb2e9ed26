package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** The comments of a page and their commenters by hex. */
@Serializable
class CommentListResponse(
    val success: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commenters: Map<String, Commenter> = emptyMap()
)
