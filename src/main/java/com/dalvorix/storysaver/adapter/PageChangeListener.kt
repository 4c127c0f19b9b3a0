/*
 * Keeps a carousel row in step with its ViewPager. Each page selection stores the page in the
 * holder's slidePosition, rewrites the "n/total" label and passes the page to the carousel
 * adapter's pausePlayerAt. The scroll callbacks do nothing.
 */
package com.dalvorix.storysaver.adapter

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalvorix.storysaver.ViewIds

class PageChangeListener internal constructor(private val holder: RecyclerView.ViewHolder) :
    ViewPager.OnPageChangeListener {

    override fun onPageSelected(position: Int) {
        val itemHolder = holder as FeedAdapter.ItemViewHolder
        itemHolder.slidePosition = position
        val totalPages =
            (itemHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media)
                .adapter as PlayerPagerAdapter).items
                ?.size
        // Pages count from 0, so selecting index 2 of 5 children shows "3/5". A null items list
        // shows the text "null" as the total.
        itemHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_index).text =
            ((position + 1).toString() + "/" + totalPages)
        (itemHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media)
            .adapter as PlayerPagerAdapter).pausePlayerAt(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
