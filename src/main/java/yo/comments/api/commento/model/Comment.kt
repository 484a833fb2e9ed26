package yo.comments.api.commento.model

import kotlinx.serialization.Serializable

/** A comment of a page; parentHex is "root" for a top comment, else the comment it answers. */
@Serializable
class Comment(
    val commentHex: String,
    val commenterHex: String,
    val parentHex: String = "root",
    val markdown: String = "",
    val html: String = "",
    /** ISO time, "2024-05-01T12:00:00.123Z". */
    val creationDate: String,
    val deleted: Boolean = false
) {
    /**
     * Compares with the literal "root", so a comment whose JSON has no parentHex also counts as a
     * top comment.
     */
    val isRoot: Boolean get() = parentHex == "root"
}
