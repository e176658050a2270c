/*
 * Author of a Comment; a null userType makes Comment.isArtist return false.
 */
package org.selnetia.plugins.nativeliveplayer

data class CommentUser(
        val id: String,
        val name: String,
        val avatarUrl: String?,
        val userType: String?
)
