/*
 * Shows UserEntity rows in a RecyclerView, each with the full name, the profile picture and a
 * check mark when isDefault is true. Clicks go to the listener set through setMenuListener, which
 * receives the position, the whole list and the chosen entity. Until a listener is set, clicks do
 * nothing.
 */
package com.dalvorix.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.database.UserEntity
import com.dalvorix.storysaver.utils.ViewUtils
import de.hdodenhof.circleimageview.CircleImageView

class UserMenuAdapter(val users: List<UserEntity>): RecyclerView.Adapter<UserMenuAdapter.UserMenuViewHolder>() {

    /**
     * This stays null until setMenuListener is called, and the click handler tolerates that.
     */
    private var menuListener: OnMenuSelectedListener? = null

    fun setMenuListener(menuSelectedListener: OnMenuSelectedListener) {
        menuListener = menuSelectedListener
    }

    interface OnMenuSelectedListener {
        fun onMenuItemSelected(position:Int, userList: List<UserEntity>, menu:UserEntity)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserMenuViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_menu, parent, false)
        return UserMenuViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: UserMenuViewHolder, position: Int) {
        val user = users[position]
        holder.categoryText.text = user.fullName
        // isDefault must be non-null, or the !! throws. Both branches set visibility because
        // holders are recycled.
        if (user.isDefault!!)  {
            holder.checkImage.visibility = View.VISIBLE
        } else {
            holder.checkImage.visibility = View.GONE
        }
        ViewUtils.loadImage(holder.profileImage, user.profilePicture)
        holder.itemView.setOnClickListener {
            // The position is captured at bind time, and the full users list is passed so the
            // listener can compare rows.
            menuListener?.onMenuItemSelected(position, users, user)
        }
    }

    /**
     * The three child views are looked up once per holder and reused on every bind.
     */
    inner class UserMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val categoryText: AppCompatTextView = itemView.findViewById(R.id.tvCategory)
        val profileImage: CircleImageView = itemView.findViewById(R.id.img_profile)
        val checkImage: AppCompatImageView = itemView.findViewById(R.id.img_check)
    }

}
