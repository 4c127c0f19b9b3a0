/*
 * Lists drawer menu labels as one TextView row per string. Taps are reported through an optional
 * AdapterView.OnItemClickListener that is set with setItemClickListener.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R

class DrawerMenuAdapter(private val items: List<String>) : RecyclerView.Adapter<DrawerMenuAdapter.DrawerMenuViewHolder>() {

    /**
     * This stays null until setItemClickListener is called, and the safe call below ignores taps
     * until then.
     */
    private var itemClickListener:AdapterView.OnItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItemClickListener(onItemClickListener: AdapterView.OnItemClickListener){
        this.itemClickListener = onItemClickListener
    }

    override fun onBindViewHolder(holder: DrawerMenuViewHolder, position: Int) {
        holder.getTextView().text = items[position]

        holder.getTextView().setOnClickListener {
            // The listener gets a null parent and an id of 0, so it can rely only on the view and
            // the position.
            itemClickListener?.onItemClick(null,holder.getTextView(),position,0)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerMenuViewHolder {
        // The row layout's root must be a TextView, or this cast throws.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_drawer_menu_item,parent,false) as TextView
        return DrawerMenuViewHolder(view)
    }


    class DrawerMenuViewHolder(private val textView: TextView): RecyclerView.ViewHolder(textView){
        fun getTextView(): TextView   {
            return textView
        }
    }
}
