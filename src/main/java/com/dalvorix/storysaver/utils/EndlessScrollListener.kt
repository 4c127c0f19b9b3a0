/*
 * A scroll listener that subclasses complete by supplying isLoading and onLoadMore. On every
 * scroll callback it checks whether the last visible position is the final item, and it numbers
 * each request from 1.
 */
package com.dalvorix.storysaver.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the last item is visible and no page is being loaded.
 */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private var currentPage = 0

    abstract fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView?)

    abstract fun isLoading(): Boolean

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val totalItemsCount = layoutManager.itemCount
        // With 12 items, this fires once position 11 is visible and nothing is loading.
        if (!isLoading() && totalItemsCount > 0 &&
            layoutManager.findLastVisibleItemPosition() == totalItemsCount - 1
        ) {
            // Never reset, so the page number keeps counting for the listener's lifetime.
            currentPage++
            onLoadMore(currentPage, totalItemsCount, recyclerView)
        }
    }
}
