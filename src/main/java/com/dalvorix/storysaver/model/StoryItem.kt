package com.dalvorix.storysaver.model

import java.io.Serializable

class StoryItem : Serializable {
    var text: String? = null
    var id: String? = null
    var thumbUrl: String? = null
    var mediaUrl: String? = null
    var videoUrl: String? = null
    var previewUrl:String? = null
    var name: String? = null
    var date: String? = null
    var title: String? = null
    var owner: String? = null
    var duration: Int = 0
    var count: Int? = 0
    var size: Int = 0
    var createdAt: Long? = 0L
    var isSelected: Boolean? = false
    /**
     * Nested items of the same type; Java serialization writes this whole tree along with the
     * parent item.
     */
    var children: ArrayList<StoryItem>? = null
    var index: Int = 0
    var isVideo: Boolean = false
    var isDownloaded: Boolean = false
    var commentCount: Int? = 0
    var viewerHasLiked: Boolean = false
    var viewerHasSaved: Boolean = false
}
