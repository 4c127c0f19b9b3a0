/*
 * Shows a list of MediaInfo items in a RecyclerView, one inflated item_user_story row per entry,
 * and reports taps through the onClickItem callback. Each bind loads the item's thumbnail into the
 * row's image view and sets the video badge's visibility from videoFlag.
 */
package com.dalvorix.storysaver.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.MediaInfo
import com.dalvorix.storysaver.utils.ViewUtils

class StoryAdapter(
    private val stories: ArrayList<MediaInfo>?,
    val onClickItem: (MediaInfo?) -> Unit,
) :
    RecyclerView.Adapter<StoryAdapter.StoryViewHolder>() {
    /**
     * The count comes straight from the list, so the list must be non-null by the time the
     * RecyclerView asks; for example, three stories give three rows.
     */
    override fun getItemCount(): Int {
        return stories!!.size
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        val story = stories?.get(position)

        // The listener is set again on every bind, so a recycled holder reports the story now at
        // its position rather than the one it showed before.
        holder.itemView.setOnClickListener {
            onClickItem(story)
        }

        holder.bind(story!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val view = ViewUtils.inflate(parent, R.layout.item_user_story, false)
        return StoryViewHolder(view)
    }

    /**
     * Keeps only the row's root view and looks up its child views on each bind rather than caching
     * them.
     */
    class StoryViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        fun bind(storyModel: MediaInfo) {
            Picasso.get().load(storyModel.thumbnailUrl)
                .into(rootView.findViewById<ImageView>(ViewIds.imgview))
            val dynamicImageView = rootView.findViewById<ImageView>(ViewIds.imgview)
            ViewUtils.loadImage(dynamicImageView, storyModel.thumbnailUrl)

            // Check if the story is a video
            if (storyModel.videoFlag == 1) {
                // videoFlag 1 shows the video badge; any other value hides it, which also clears a badge
                // left on a recycled holder.
                rootView.findViewById<ImageView>(ViewIds.icon_video).visibility = View.VISIBLE
            } else {
                rootView.findViewById<ImageView>(ViewIds.icon_video).visibility = View.GONE
            }
        }
    }
}
