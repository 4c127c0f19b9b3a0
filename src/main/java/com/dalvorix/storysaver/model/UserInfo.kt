/*
 * A Serializable record of one media entry's URL, type and timing fields; the numbers start at
 * zero and the strings at null.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class UserInfo : Serializable {
    var mediaUrl: String? = null
    var id: String? = null
    var thumbnailUrl: String? = null
    var storyType: String? = null
    var isVideo: Boolean? = false
    var timestamp: Long = 0L
    var score: Float? = 0f
    var followerCount: Long = 0L
    var expiringAt: Long = 0L
    var videoDuration: Float = 0f
}
