/*
 * Shows downloaded posts in a RecyclerView. Each row is inflated from item_download_list and bound
 * to one PostEntity. Taps go to the caller's onClickItem. The holder loads the thumbnail and picks
 * a type badge from the post's type string.
 */
package com.dalvorix.storysaver.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.database.PostEntity
import com.dalvorix.storysaver.utils.ViewUtils

class DownloadListAdapter(val items: ArrayList<PostEntity>?,
                          val onClickItem: (PostEntity?) -> Unit) : RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder>() {
    /**
     * A null items list makes the !! throw, so this adapter needs a non-null list.
     */
    override fun getItemCount(): Int {
        return items?.size!!
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        val item = items?.get(position)
        // The item is captured when the row is bound, so a tap reports the PostEntity that was
        // shown at that moment.
        holder.itemView.setOnClickListener { onClickItem(item) }
        holder.bind(item!!)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        return DownloadViewHolder(ViewUtils.inflate(parent, R.layout.item_download_list, false))
    }

    class DownloadViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(postentity: PostEntity){
            ViewUtils.loadImage(view.findViewById<ImageView>(ViewIds.imgview), postentity.thumbnailPath)
            // Both video type strings share the camera badge and "GraphSidecar" gets the list
            // badge. Any other value hides the badge, so a recycled row never keeps a badge from
            // an earlier item.
            if (postentity.type == "GraphVideo" || postentity.type == "GraphStoryVideo") {
                view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.icon_video).setImageResource(R.drawable.ic_videocam_black_24dp)
            } else if (postentity.type == "GraphSidecar") {
                view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.icon_video).setImageResource(R.drawable.ic_post_list_white_24dp)
            }else{
                view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.GONE
            }
        }
    }

}
