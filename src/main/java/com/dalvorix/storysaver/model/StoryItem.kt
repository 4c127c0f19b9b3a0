/*
 * A Serializable description of one story or post item, with its media, owner and count fields,
 * plus flags for download and viewer state.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class StoryItem : Serializable {
    var storyType: String? = null
    var id: String? = null
    var mediaUrl: String? = null
    var shortcode: String? = null
    var thumbnailUrl: String? = null
    var userPk:String? = null
    var profilePicUrl: String? = null
    var caption: String? = null
    var fullName: String? = null
    var owner: String? = null
    var mediaWidth: Int = 0
    var likeCount: Int? = 0
    var mediaHeight: Int = 0
    var createdAt: Long? = 0L
    var isVideo: Boolean? = false
    /**
     * Nests further StoryItem objects; serialization works through the nesting because StoryItem
     * is itself Serializable.
     */
    var children: ArrayList<StoryItem>? = null
    var index: Int = 0
    var isDownloaded: Boolean = false
    var commentCount: Int? = 0
    var viewerHasLiked: Boolean = false
    var viewerHasSaved: Boolean = false
}
