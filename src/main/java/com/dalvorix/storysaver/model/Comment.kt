/*
 * A mutable holder for one comment, with defaults on every field so it can be built empty and
 * filled one field at a time.
 */
package com.dalvorix.storysaver.model

class Comment {
    var id: String? = null
    var text: String? = null
    var author: String? = null

    var timestamp: Long = 0

    var likes: Int = 0
    var avatarUrl: String? = null

    /**
     * pinned, score and replyCount start as false or zero but are nullable, so readers must still
     * handle null.
     */
    var pinned: Boolean? = false

    var parentId: String? = null
    var replyTo: String? = null

    var username: String? = null

    var score: Float? = 0f
    var replyCount: Int? = 0
    var mediaId: String? = null
    var userId: String? = null
    var fullName: String? = null
    var status: String? = null
    var ownerUsername: String? = null
    var ownerProfilePicUrl: String? = null
    var caption: String? = null
}
