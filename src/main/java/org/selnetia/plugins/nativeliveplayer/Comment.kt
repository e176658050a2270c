/*
 * Holds a comment and its author; isArtist compares the author's userType case-sensitively to
 * "artist".
 */
package org.selnetia.plugins.nativeliveplayer

import java.util.Date

data class Comment(
        val id: String,
        val body: String,
        val createdAt: Date,
        val user: CommentUser
) {
    fun isArtist(): Boolean {
        return user.userType == "artist"
    }
}
