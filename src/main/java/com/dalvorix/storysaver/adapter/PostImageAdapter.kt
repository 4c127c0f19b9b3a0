/*
 * Binds UserInfo entries as image tiles from item_post_image. thumbnailUrl fills the image, a type
 * indicator appears only for story videos, and a tap hands the entry to onClickItem. The holder
 * keeps just its root view, and the adapter does every view lookup.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.UserInfo
import com.dalvorix.storysaver.utils.ViewUtils

class PostImageAdapter (private val items: List<UserInfo>?,
                         val onClickItem: (UserInfo?) -> Unit): RecyclerView.Adapter<PostImageAdapter.PostImageViewHolder>() {

    override fun getItemCount(): Int {
        // The list must be non-null, because a null list makes this !! throw before any tile is
        // bound.
        return items?.size!!
    }

    override fun onBindViewHolder(holder: PostImageViewHolder, position: Int) {

        // Views are found on the holder's root on each bind, so every recycled tile gets its image
        // and indicator set again.
        ViewUtils.loadImage(holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_post), items?.get(position)?.thumbnailUrl)
        // The indicator is shown only for "GraphStoryVideo" and hidden for any other value.
        if(items?.get(position)?.storyType == "GraphStoryVideo"){
            holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.VISIBLE
        }else {
            holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.GONE
        }
        // The lambda reads the list by the bound position when tapped, not when bound.
        holder.getRootView().setOnClickListener { onClickItem(items?.get(position)) }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_post_image,parent,false)
        return PostImageViewHolder(view)
    }

    class PostImageViewHolder(private val view: View): RecyclerView.ViewHolder(view){
        fun getRootView(): View{
            return view
        }
    }
}
