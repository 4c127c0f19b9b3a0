package com.dalvorix.storysaver.model

import java.io.Serializable

class StoryItem : Serializable {
    var typeName: String? = null
    var id: String? = null
    var mediaUrl: String? = null
    var shortcode: String? = null
    var thumbnailUrl: String? = null
    var ownerId:String? = null
    var profilePicUrl: String? = null
    var caption: String? = null
    var fullName: String? = null
    var owner: String? = null
    var width: Int = 0
    var likeCount: Int? = 0
    var height: Int = 0
    var createdAt: Long? = 0L
    var isVideo: Boolean? = false
    /**
     * Nested items of the same type; Java serialization writes this whole tree along with the
     * parent item.
     */
    var children: ArrayList<StoryItem>? = null
    var index: Int = 0
    var isDownloaded: Boolean = false
    var commentCount: Int? = 0
    var viewerHasLiked: Boolean = false
    var viewerHasSaved: Boolean = false
}
