/*
 * Binds a list of LoginSession entries as highlight reels. Each row from item_highlight_reel gets
 * a circular cover image loaded from coverUrl and a title. A tap passes the session to
 * onClickItem. Views are looked up on the holder's root view on every bind rather than cached.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.LoginSession
import com.dalvorix.storysaver.utils.ViewUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The list must be non-null. Each row shows the image loaded from coverUrl and its title.
 */
class HighlightAdapter (private val items :List<LoginSession>?,
                        val onClickItem : (LoginSession?) -> Unit ): RecyclerView.Adapter<HighlightAdapter.HighlightViewHolder>(){
    override fun getItemCount(): Int {
        // With an empty list this returns 0, and no row is ever bound.
        return items?.size!!
    }

    override fun onBindViewHolder(holder: HighlightViewHolder, position: Int) {
        ViewUtils.loadImage(holder.getRootView().findViewById<CircleImageView>(ViewIds.img_item_highlight), items?.get(position)?.coverUrl)
        holder.getRootView().findViewById<AppCompatTextView>(ViewIds.txt_title).text = items?.get(position)?.title
        // The lambda keeps the bound position and reads the list only when tapped. It reports
        // whichever entry is at that index at click time.
        holder.getRootView().setOnClickListener {  onClickItem(items?.get(position)) }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_highlight_reel,parent,false)
        return  HighlightViewHolder(view)
    }

    class HighlightViewHolder(private val view: View): RecyclerView.ViewHolder(view){
        fun getRootView(): View{
            return view
        }
    }
}
