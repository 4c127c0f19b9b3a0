/*
 * Shows saved posts from the activity's database in a three-column grid and opens a detail dialog
 * for a tapped post. onCreateView attaches an empty DownloadListAdapter and then calls
 * getAllPosts, which refills that adapter's items list in place or shows the empty layout. A tap
 * sends the post's uid to findNavigate. findNavigate loads that one post and shows
 * ShowEntryNewFragment, whose callback calls getAllPosts again.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.DownloadListAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadedFilesFragment : BaseFragment() {

    /**
     * Set in onCreateView; getAllPosts reaches the same instance through the RecyclerView, not
     * through this field.
     */
    private var adapter: DownloadListAdapter? = null

    override fun onCreateView(
        layoutInflater: LayoutInflater, viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        var createRoot = layoutInflater.inflate(R.layout.fragment_downloaded_files, viewGroup, false)

        createRoot.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            activity?.onBackPressed()
        }
        // The click lambda may receive a null post, and its uid goes as-is to findNavigate.
        adapter = DownloadListAdapter(arrayListOf()){ post ->
            findNavigate(post?.uid)
        }
        val layoutManager = GridLayoutManager(context, 3)
        createRoot.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.layoutManager = layoutManager
        createRoot.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter = adapter

        // Called before the root is returned, so the fill works on this passed root and not on the
        // fragment's view property.
        getAllPosts(createRoot)

        return createRoot
    }

    fun getAllPosts(view: View?) {
        // Posts are read in the background, the list is updated on the main thread.
        GlobalScope.launch {
            val activity = this@DownloadedFilesFragment.activity as BaseActivity

            val db = activity.database
            val posts = db?.postDao()?.getAllPosts()

            withContext(Dispatchers.Main) {
                // A null result, such as when the activity has no database, goes to the else
                // branch, which clears the list without showing the empty layout.
                if (posts != null && posts.isEmpty()) {
                    view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility =
                        android.view.View.VISIBLE
                    (view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter as DownloadListAdapter)
                        .items?.clear()
                    view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
                        ?.adapter?.notifyDataSetChanged()
                    view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.visibility =
                        android.view.View.GONE
                } else {
                    (view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter as DownloadListAdapter)
                        .items?.clear()
                    // Items are replaced, not merged: the list was cleared just above, so
                    // duplicates from earlier loads cannot build up.
                    if (posts != null) {
                        (view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter as DownloadListAdapter)
                            .items?.addAll(posts)
                    }
                    view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
                        ?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Loads one post by id in the background and shows it in a dialog on the main thread; the
     * dialog's callback reloads the grid using the fragment's view at that moment.
     */
    private fun findNavigate(postId: Int?) {
        GlobalScope.launch {
            val activity = this@DownloadedFilesFragment.activity as BaseActivity

            val db = activity.database
            val posts = db?.postDao()?.getPostById(postId!!)

            withContext(Dispatchers.Main) {

                ShowEntryNewFragment(posts, this@DownloadedFilesFragment){
                    getAllPosts(view)
                }.show(childFragmentManager, "showItem")
            }
        }
    }

}
