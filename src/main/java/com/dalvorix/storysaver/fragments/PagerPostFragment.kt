/*
 * Shows one profile's posts in a three-column grid, loaded in pages through cookieStore on
 * background coroutines, with every change to the list, adapter and views made on the main thread.
 * onCreateView sets up the grid and calls loadUserTimeline, which fetches the first page, keeps
 * its items and paging state, and creates the adapter. The adapter's second callback drives
 * loadNextPage, which appends items to posts and tells the adapter which range was inserted.
 * Tapping an item fetches its details and opens a PostViewFragment dialog once an interstitial ad
 * closes.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.PostGridAdapter
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerPostFragment : BaseFragment() {

    var posts: ArrayList<StoryItem>? = null
    var userProfile : StoryMeta? = null
    private var loadingMore = false
    private var hasNextPage : Boolean? = true
    /**
     * Cursor for the next request, taken from the title of the last fetched group; no further page
     * is requested while it is null.
     */
    private var nextPageCursor : String? = null
    var adapter : PostGridAdapter? = null

    companion object Factory{
        /**
         * The label of this meta is sent with the first-page request and its caption with each
         * later page request.
         */
        fun newInstance(meta: StoryMeta): PagerPostFragment = PagerPostFragment().apply {
            userProfile = meta
        }
    }


    private fun loadNextPage(){
        // One page at a time: the end of the grid may be reached again before this one arrives.
        if (loadingMore) return
        loadingMore = true

        GlobalScope.launch{
            val mediaGroup = cookieStore?.fetchUserMedia(cursor = nextPageCursor, userProfile?.caption)
            nextPageCursor = mediaGroup?.title
            nextPageCursor?.let { Log.d("NEXTPAGECURSOR", it) }
            // A null result or a null expanded value leaves hasNextPage not true, which stops
            // paging.
            hasNextPage = mediaGroup?.expanded

            withContext(Dispatchers.Main){
                loadingMore = false
                // Size before appending, so the inserted range starts at the first new item: with
                // 12 posts and 12 new items, positions 12 to 23 are announced.
                val oldSize = posts?.size
                mediaGroup?.items?.let { posts?.addAll(it) }
                mediaGroup?.items?.size?.let { adapter?.notifyItemRangeInserted(oldSize!!, it) }
            }
        }

    }


    private fun loadUserTimeline(view : View?){

        GlobalScope.launch {
            val timelineMediaGroup = cookieStore?.fetchProfile(userProfile?.label)
            // Replaces any earlier list with the first page's items.
            posts = timelineMediaGroup?.items


            nextPageCursor = timelineMediaGroup?.title
            hasNextPage = timelineMediaGroup?.expanded

            withContext(Dispatchers.Main){

                view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE

                // An empty timeline shows the empty layout and gets no adapter
                if (posts != null && posts!!.isEmpty()){
                    view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
                    return@withContext
                }

                adapter = PostGridAdapter(posts, { onClickPost(it) }, {

                    // Paging needs both an expanded last response and a cursor.
                    if (hasNextPage ==  true){
                        if (nextPageCursor != null){
                            loadNextPage()
                        }
                    }

                })

                view?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter = adapter
            }
        }

    }

    private fun onClickPost(item : StoryItem?){
        GlobalScope.launch {
            val postDetail = cookieStore?.fetchPost(item?.shortcode)

            withContext(Dispatchers.Main){
                // Skips the dialog if the fragment was detached while the details were being
                // fetched.
                if (isAdded){
                    (this@PagerPostFragment.activity as BaseActivity).showInterstitialAd(object : BaseActivity.AdCloseListener{
                        override fun onAdClosed() {
                            // The dialog opens only after the ad closes.
                            PostViewFragment(postDetail).show(parentFragmentManager, "PostViewFragment")
                        }

                    })
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)

        val layoutManager = GridLayoutManager(context, 3)

        val itemsRecyclerView = view.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)
        itemsRecyclerView.layoutManager = layoutManager
        loadUserTimeline(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
