package com.dalvorix.storysaver

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (see README): runs the stand-in service, launches SplashActivity under Robolectric,
 * signs in as the account named by -Dstart.user (default alice) and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val main = TestSupport.signIn(System.getProperty("start.user") ?: "alice")
        val list = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
        TestSupport.waitUntil("the followed accounts") {
            main.findViewById<TextView>(R.id.tv_main_tool_username).text.isNotEmpty() && (list.adapter?.itemCount ?: 0) > 0
        }
        println("== Story Saver, signed in against the stand-in service at ${TestSupport.service.address}")
        println("header: ${main.findViewById<TextView>(R.id.tv_main_tool_fullname).text} (@${main.findViewById<TextView>(R.id.tv_main_tool_username).text})")
        println("followed accounts with stories, newest first:")
        val adapter = list.adapter as com.dalvorix.storysaver.adapter.UserListAdapter
        for (i in 0 until adapter.itemCount) {
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            println("  ${text(R.id.txt_name)}  @${text(R.id.txt_username)}  ${text(R.id.txt_lastupdate)}")
        }
    }
}
