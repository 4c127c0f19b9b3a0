/*
 * Click handler for a feed row's expand/collapse button: it sets the button icon for the state the
 * caption is about to enter, then toggles the ExpandableTextView.
 */
package com.dalvorix.storysaver.adapter

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.utils.ExpandableTextView

internal class ExpandClickListener(private val holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        val itemHolder = holder as FeedAdapter.ItemViewHolder

        // The state is read before toggle() runs, so an expanded caption gets the "expand more"
        // icon because it is about to collapse. Toggling first would leave the wrong icon showing.
        if (itemHolder.rootView.findViewById<ExpandableTextView>(ViewIds.expandable_text)
                .isExpanded()
        ) {
            itemHolder.rootView.findViewById<ImageButton>(ViewIds.expand_collapse)
                .setImageResource(R.drawable.ic_expand_more_white_24dp)
        } else {
            itemHolder.rootView.findViewById<ImageButton>(ViewIds.expand_collapse)
                .setImageResource(R.drawable.ic_expand_less_white_24dp)
        }

        itemHolder.rootView.findViewById<ExpandableTextView>(ViewIds.expandable_text)
            .toggle()
    }
}
