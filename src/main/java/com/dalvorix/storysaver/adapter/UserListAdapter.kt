/*
 * Lists StoryMeta entries in a RecyclerView, one row per entry. The holder loads the headline
 * image with Picasso into a circular view and shows subtitle only when it is non-empty. It also
 * shows label, and a relative time from viewCount that is hidden when viewCount is null. Taps go
 * to the optional listener with the holder's current adapter position.
 */
package com.dalvorix.storysaver.adapter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryMeta
import com.dalvorix.storysaver.utils.ViewUtils
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import org.ocpsoft.prettytime.PrettyTime

class UserListAdapter(
    private val userList: List<StoryMeta?>,
    private val listener: OnUserClickListener?
) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    // Interface for handling user click events
    fun interface OnUserClickListener {
        /**
         * Receives the position read at click time and the StoryMeta that was bound to that row.
         */
        fun onUserClick(position: Int, user: StoryMeta)
    }


    class UserViewHolder(private val rootView: View, private val listener: OnUserClickListener?) : RecyclerView.ViewHolder(rootView) {

        fun bindUser(user: StoryMeta) {
            Picasso.get().load(user.headline).into(rootView.findViewById<CircleImageView>(ViewIds.profile_photo))
            // Visibility is set in both branches because recycled holders keep the previous row's
            // state.
            if (TextUtils.isEmpty(user.subtitle)) {
                rootView.findViewById<TextView>(ViewIds.txt_name).visibility = View.GONE
            } else {
                rootView.findViewById<TextView>(ViewIds.txt_name).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.txt_name).text = user.subtitle
            }
            rootView.findViewById<TextView>(ViewIds.txt_username).text = user.label
            rootView.setOnClickListener {
                // adapterPosition is read at click time, so it reflects moves since the bind. It
                // can be RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
                listener?.onUserClick(adapterPosition, user)
            }
            if (user.viewCount != null) {
                val prettyTime = PrettyTime()
                // viewCount is taken as seconds and multiplied by 1000 to get milliseconds. For
                // example, a viewCount of 60 gives Date(60000), which PrettyTime formats relative
                // to now.
                val timeAgo = prettyTime.format(Date(user.viewCount!! * 1000L))
                rootView.findViewById<TextView>(ViewIds.txt_lastupdate).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.txt_lastupdate).text = timeAgo
            } else {
                rootView.findViewById<TextView>(ViewIds.txt_lastupdate).visibility = View.GONE
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {

        return UserViewHolder(ViewUtils.inflate(parent, R.layout.item_user_list, false), listener)
    }


    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // A null entry in userList makes this !! throw.
        val user = userList[position]!!
        holder.bindUser(user)
    }

    override fun getItemCount(): Int {
        return userList.size
    }
}
