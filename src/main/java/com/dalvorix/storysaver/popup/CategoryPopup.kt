/*
 * A PopupWindow whose content is built once in init: a vertical list of stored accounts from
 * UserMenuAdapter, plus two text actions reported to onAction as integer codes. A null account
 * list is shown as an empty one. Taps on an account reach the caller only after setMenuListener
 * wraps its lambda in the adapter's listener interface.
 */
package com.dalvorix.storysaver.popup

import android.content.Context
import android.view.LayoutInflater
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.adapter.UserMenuAdapter
import com.dalvorix.storysaver.database.UserEntity

/**
 * The accounts menu: the stored accounts, then "add account" (onAction(1)) and "remove account"
 * (onAction(0)). Either action closes the popup first.
 */
class CategoryPopup(context: Context?, users: List<UserEntity>?, onAction: (Int) -> Unit) :
    PopupWindow(context) {

    private val menuAdapter = UserMenuAdapter(users ?: emptyList())

    init {
        // Inflated with a null root because the popup has no parent view, so the layout root's own
        // layout params are not applied.
        val view = LayoutInflater.from(context).inflate(R.layout.popup_category, null)
        view.findViewById<RecyclerView>(R.id.popup_user_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = menuAdapter
        }
        view.findViewById<TextView>(R.id.txt_add_account).setOnClickListener {
            dismiss()
            onAction(1)
        }
        view.findViewById<TextView>(R.id.txt_remove_account).setOnClickListener {
            dismiss()
            onAction(0)
        }
        contentView = view
    }

    fun setMenuListener(listener: (Int, List<UserEntity>, UserEntity) -> Unit) {
        menuAdapter.setMenuListener(object : UserMenuAdapter.OnMenuSelectedListener {
            override fun onMenuItemSelected(position: Int, userList: List<UserEntity>, menu: UserEntity) {
                listener(position, userList, menu)
            }
        })
    }
}
