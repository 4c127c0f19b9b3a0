/*
 * Shows Comment items as image rows from item_igtv_list. replyTo is loaded as the image, author
 * selects a type badge, and a tap passes the item to onClickItem. Binding the last row calls
 * onBottomReached, which tells the caller that the end of the list is being shown.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.Comment
import com.dalvorix.storysaver.utils.ViewUtils

class IgtvAdapter (private val items: List<Comment>?,
                   val onClickItem: (Comment?) -> Unit,
                   private val onBottomReached: () -> Unit) : RecyclerView.Adapter<IgtvAdapter.IgtvViewHolder>(){
    override fun getItemCount(): Int {
        // Unlike the other adapters, this one counts a null list as empty. No row is then bound,
        // so the !! in onBindViewHolder is never reached with a null list.
        return if (items?.size != null) items.size else 0
    }

    override fun onBindViewHolder(holder: IgtvViewHolder, position: Int) {
        val postImage = holder.getRootView().findViewById<AppCompatImageView>(R.id.img_post)
        ViewUtils.loadImage(postImage, items?.get(position)?.replyTo)

        holder.getRootView().setOnClickListener { onClickItem(items?.get(position)) }
        // "GraphSidecar" shows the list badge and "GraphVideo" the camera badge. A null or any
        // other value hides the badge, so recycled rows drop an old one.
        when(items?.get(position)?.author){
            "GraphSidecar" ->{
                holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_post_list_white_24dp)
            }
            "GraphVideo" ->{
                holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.VISIBLE
                holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).setImageResource(R.drawable.ic_videocam_black_24dp)
            }
            else ->{
                holder.getRootView().findViewById<AppCompatImageView>(ViewIds.img_type_indicator).visibility = View.GONE
            }
        }
        // With 10 items, binding position 9 fires the callback, and it fires again each time that
        // row is rebound.
        if(position == items?.size!!-1){
            onBottomReached()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IgtvViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_igtv_list,parent,false)
        return IgtvViewHolder(view)
    }

    class IgtvViewHolder(private val view: View): RecyclerView.ViewHolder(view){
        fun getRootView(): View{
            return view
        }
    }
}
