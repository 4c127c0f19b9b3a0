package com.dalvorix.storysaver.model

import java.io.Serializable

class UserInfo : Serializable {
    var fullName: String? = null
    var id: String? = null
    var profilePicUrl: String? = null
    var username: String? = null
    var verified: Boolean? = false
    /**
     * Non-null numeric fields default to zero when unset, not null.
     */
    var timestamp: Long = 0L
    var score: Float? = 0f
    var followerCount: Long = 0L
    var expiringAt: Long = 0L
    var videoDuration: Float = 0f
}
