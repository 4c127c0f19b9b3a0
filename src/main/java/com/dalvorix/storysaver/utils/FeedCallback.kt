package com.dalvorix.storysaver.utils

/**
 * Lets the feed adapter ask its screen for the next page; the footer's retry asks again.
 */
interface FeedCallback {
    fun onLoadMore()

    fun onLoadMoreRetry() {
        onLoadMore()
    }
}
