/*
 * A Serializable set of display and status fields for one story, each with a default.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class StoryMeta : Serializable {
    var headline: String? = null
    var subtitle: String? = null
    var caption: String? = null
    var viewCount: Long? = null
    var isPinned: Boolean = false
    var isArchived: Boolean = false
    var label: String? = null
}
