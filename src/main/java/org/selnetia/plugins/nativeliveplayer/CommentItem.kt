/*
 * A display row that LiveCommentAdapter binds and diffs by id and full equality.
 */
package org.selnetia.plugins.nativeliveplayer

data class CommentItem(
        val id: String,
        val userName: String,
        val body: String,
        val avatarUrl: String?,
        val isArtist: Boolean
)
