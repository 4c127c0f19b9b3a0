/*
 * A Serializable group of StoryItem entries with title and owner fields for display.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class StoryGroup : Serializable {
    var title: String? = null
    /**
     * Starts null, so code must create the list before adding items.
     */
    var items: ArrayList<StoryItem>? = null
    var expanded: Boolean? = false
    var subtitle: String? = null
    var thumbUrl: String? = null
    var ownerId: String? = null
    var ownerName: String? = null
    var fullName: String? = null
    var username: String? = null
    var profilePicUrl: String? = null
    var userId: String? = null
}
