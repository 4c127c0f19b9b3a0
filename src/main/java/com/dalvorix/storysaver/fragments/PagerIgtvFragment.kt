/*
 * Shows a user's video timeline as a three-column grid and opens a tapped video in a post view.
 * onCreateView sets up the grid and calls loadIgtv, which fetches the first page on a background
 * coroutine, then on the main thread either shows the empty layout or builds the adapter. The
 * adapter's end-of-list callback calls loadNextPage, which passes nextCursor to fetch the next
 * page and appends it. The loading flag keeps only one next-page request running. hasMore, also
 * taken from each response, stops further requests.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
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
import com.dalvorix.storysaver.adapter.IgtvAdapter
import com.dalvorix.storysaver.model.Comment
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerIgtvFragment : BaseFragment() {

    companion object Factory {
        /**
         * userInfo is set directly on the new instance. Its caption is the key for every timeline
         * fetch, and label, headline and subtitle fill the StoryItem when an item is tapped.
         */
        fun newInstance(userInfo: StoryMeta?): PagerIgtvFragment {
            val fragment = PagerIgtvFragment()
            fragment.userInfo = userInfo

            return fragment
        }

    }

    var userInfo: StoryMeta?= null
    var items: ArrayList<Comment>?= null
    var adapter: IgtvAdapter?= null

    //pagination for grid items
    private var loading: Boolean= false
    /**
     * Null, as when a fetch returns nothing, is treated like false by the adapter callback, so no
     * more pages are requested.
     */
    private var hasMore: Boolean?= true
    /**
     * This is the threadId of the last fetched page. It is null before the first page and stays
     * null if a fetch fails.
     */
    private var nextCursor: String?= null


    private fun loadNextPage() {
        // One page at a time: the end of the grid may be reached again before this one arrives.
        if (loading) return
        loading= true
        GlobalScope.launch {
            val post= cookieStore?.fetchVideoTimeline(userInfo?.caption,
                nextCursor)

            // The cursor and hasMore are updated on the background thread before the items are
            // appended on the main thread.
            nextCursor= post?.threadId
            hasMore= post?.hasMore

            withContext(Dispatchers.Main) {
                // The flag is cleared even when the response is null, so reaching the end again
                // retries the same cursor.
                loading= false
                // prevSize is the first inserted position. For example, 12 items followed by a
                // page of 12 notifies positions 12 through 23.
                val prevSize= items?.size
                post?.comments?.let { items?.addAll(it) }
                post?.comments?.size?.let { adapter?.notifyItemRangeInserted(prevSize!!, it) }
            }

        }
    }

    private fun loadIgtv(mView: View?) {
        //load IGTV
        GlobalScope.launch {
            val post = cookieStore?.fetchVideoTimeline(userInfo?.caption)

           // items becomes the first page's list, and loadNextPage later appends to this same
           // field.
           items= post?.comments
            nextCursor= post?.threadId
            hasMore= post?.hasMore

            withContext(Dispatchers.Main) {
                //Remove loading
                mView?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE

                // Only a non-null empty list shows the empty layout. A null list, as from a failed
                // fetch, still builds the adapter.
                if (items != null && items!!.isEmpty()) {
                    //Show nothing found layout
                    mView?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE

                } else {
                    //Load grid items correctly
                    adapter = IgtvAdapter(items,
                        { igtvPost -> navigateToIgtv(igtvPost)},
                        {if (hasMore != null && hasMore!!) loadNextPage()}
                        )
                    // The adapter is assigned only here, so notifications in loadNextPage have no
                    // effect before the first page arrives.
                    mView?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter = adapter
                }

            }
        }
    }

    private fun navigateToIgtv(igtvPost: Comment?) {
        GlobalScope.launch {
            //Current media Id tapped on
            var currentMediaId= igtvPost?.id

            // The video is fetched by the tapped item's id.
            val video = cookieStore?.fetchTvVideo(currentMediaId)

            //Pass URL to another fragment
            val storyItem = StoryItem()
            storyItem.mediaUrl = video?.avatarUrl
            storyItem.shortcode = video?.id
            storyItem.storyType = video?.author
            storyItem.commentCount = video?.likes
            storyItem.id = video?.text
            storyItem.isVideo = video?.pinned
            storyItem.caption = video?.username
            storyItem.thumbnailUrl = video?.replyTo
            storyItem.createdAt = video?.timestamp
            storyItem.userPk = video?.parentId
            storyItem.owner = userInfo?.label
            storyItem.profilePicUrl = userInfo?.headline
            storyItem.fullName = userInfo?.subtitle

            // The coroutine can finish after the fragment is detached, and the activity cast needs
            // it attached, hence the isAdded check.
            withContext(Dispatchers.Main) {
                //Display video
                //Navigate to another fragment to show user media, unless the user has left it
                if (!isAdded) return@withContext
                (activity as BaseActivity).showInterstitialAd(object : BaseActivity.AdCloseListener {
                    override fun onAdClosed() {
                        // The post view opens only after the ad listener reports that the ad has
                        // closed.
                        PostViewFragment(storyItem).show(parentFragmentManager, "PostViewFragment")
                    }
                })

            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The grid has three columns.
        val view= inflater.inflate(R.layout.fragment_pager_post, container, false)

        //Set up layout manager
        val layoutManager = GridLayoutManager(requireContext(), 3)

        //Set recyclerview to layout manager
        view.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView).layoutManager = layoutManager

        //Load IGTV
        loadIgtv(view)

        return view
    }

    /**
     * Only calls super. Coroutines in GlobalScope are not tied to this view and keep running after
     * it is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
