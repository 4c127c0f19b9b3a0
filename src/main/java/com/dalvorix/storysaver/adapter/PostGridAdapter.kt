/*
 * Shows story thumbnails in a RecyclerView. Each row loads its thumbnail and shows a type badge
 * chosen from storyType. Tapping a row passes its item to onClickItem. onBottomReached is called
 * whenever the last row is bound, so the caller can load more items and grow the list.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.utils.ViewUtils

class PostGridAdapter(postList: List<StoryItem?>?, val onClickItem: (StoryItem?) -> Unit, private val onBottomReached: () -> Unit) : RecyclerView.Adapter<PostGridAdapter.PostImageViewHolder>() {

    private val postList: List<StoryItem?>? = postList


    override fun getItemCount(): Int {
        // A null list and an empty list both count as 0 rows, so onBindViewHolder never runs on a
        // null list.
        return if (postList != null && postList.isNotEmpty()) {
            postList.size
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostImageViewHolder {
        return PostImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_post_image, parent, false))
    }

    override fun onBindViewHolder(holder: PostImageViewHolder, position: Int) {
        // The value in thumbnailUrl is what gets loaded as the thumbnail image.
        ViewUtils.loadImage(holder.rootView.findViewById<AppCompatImageView>(R.id.img_post), postList?.get(position)?.thumbnailUrl)
        // The click lambda keeps the position from bind time and reads the list again when the row
        // is tapped.
        holder.rootView.setOnClickListener {
            onClickItem(postList?.get(position))
        }
        // The storyType value selects the type badge. The else branch must hide the badge because
        // recycled holders keep the previous row's visibility.
        when (postList?.get(position)?.storyType) {
            "GraphVideo" -> {
                holder.rootView.findViewById<View>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            "GraphSidecar" -> {
                holder.rootView.findViewById<View>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            else -> {
                holder.rootView.findViewById<View>(ViewIds.img_type_indicator).visibility = View.GONE
            }
        }
        // The !! holds because binding only happens when getItemCount is above 0. For example,
        // with 20 items, binding position 19 calls onBottomReached. It is called again each time
        // that row is rebound.
        if (position == postList!!.size - 1) {
            onBottomReached()
        }
    }

    class PostImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up from rootView on every bind, not cached in the holder.
         */
        val rootView: View = itemView

    }



}
