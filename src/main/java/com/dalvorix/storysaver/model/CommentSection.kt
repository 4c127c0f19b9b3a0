/*
 * Groups a list of Comment objects with a thread id and a hasMore flag.
 */
package com.dalvorix.storysaver.model

class CommentSection {
    var comments: ArrayList<Comment>? = null
    var threadId: String? = null
    var hasMore: Boolean? = false
}
