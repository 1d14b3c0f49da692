package org.selnetia.plugins.nativeliveplayer

/** One live comment, as the web app sends it through pushComments. */
data class CommentItem(
    val id: String,
    val userName: String,
    val body: String,
    val avatarUrl: String?,
    val isArtist: Boolean,
)
