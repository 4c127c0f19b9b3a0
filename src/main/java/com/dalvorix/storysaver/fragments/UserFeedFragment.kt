/*
 * Shows a paged feed of story items for the user passed in the fragment arguments, and lets each
 * item be downloaded or shared. onCreateView builds the view once, attaches a FeedAdapter and an
 * endless-scroll listener, and starts the first fetch. Each fetch runs on a GlobalScope coroutine
 * and updates the adapter on the main thread. Every response stores its title as nextPageCursor
 * and its expanded flag as hasMore, and the next page fetch reads both. The loading flag keeps the
 * scroll listener from asking for another page while one is pending. A download first checks
 * whether the file exists, then on API 23 and later asks for storage permission, keeping the item
 * in pendingItem until the result arrives.
 */
package com.dalvorix.storysaver.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.FeedAdapter
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import com.dalvorix.storysaver.utils.EndlessScrollListener
import com.dalvorix.storysaver.utils.FeedCallback
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserFeedFragment : BaseFragment(), FeedCallback {

    /**
     * Null until onCreateView builds it, so every use goes through a safe call.
     */
    private var feedAdapter: FeedAdapter? = null
    /**
     * Set true by the scroll listener when the end is reached, and cleared when a page is added or
     * the feed is refreshed; the listener reads it through isLoading.
     */
    private var loading = false
    /**
     * Cursor for the next page, taken from the previous response's title and passed to fetchFeed
     * by loadNextPage.
     */
    private var nextPageCursor: String? = null
    /**
     * Only an exact true lets the scroll listener fetch more, so null from a missing response also
     * stops paging.
     */
    private var hasMore: Boolean? = true
    /**
     * Matched again in onRequestPermissionsResult to recognise this fragment's storage request.
     */
    private val permissionRequestCode = 100
    private var items = ArrayList<StoryItem>()
    /**
     * Holds the item chosen for download while the permission dialog is open.
     */
    private var pendingItem: StoryItem? = null

    /**
     * Releases the adapter's players when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)
        val adapter = recyclerView?.adapter as FeedAdapter
        adapter.releasePlayers()
    }

    /**
     * The adapter gets this fragment as its FeedCallback and calls this to fetch again with the
     * same cursor.
     */
    override fun onLoadMore() {
        loadNextPage()
    }

    /**
     * The network call runs off the main thread, and only the adapter and loading updates switch
     * to Dispatchers.Main; the cursor and hasMore are written from the background coroutine.
     */
    fun loadNextPage() {
        GlobalScope.launch {
            val feedResponse = cookieStore?.fetchFeed(nextPageCursor)
            // A failed page has no items: the cursor stays, and the footer shows its error and retry.
            if (feedResponse?.items == null) return@launch withContext(Dispatchers.Main) { feedAdapter?.setError(true, null) }
            nextPageCursor = feedResponse?.title
            nextPageCursor?.let { Log.d("NEXTPAGECURSOR", it) }
            hasMore = feedResponse?.expanded
            withContext(Dispatchers.Main) {
                // Removes the loading footer that the scroll listener added before the new items
                // are appended.
                feedAdapter?.removeLoading()
                loading = false
                feedAdapter?.addItems(feedResponse?.items ?: throw NullPointerException())
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // When a view has already been built it is returned as is, so the adapter, the listeners
        // and the first fetch are not set up twice.
        rootView?.let {
            return it
        }
        val view = inflater.inflate(R.layout.fragment_user_feed, container, false)

        val menuView: ImageView = view.findViewById(ViewIds.nav_menu)
        menuView.setOnClickListener {
            activity?.onBackPressed()
        }
        val mSwipeRefreshLayout: SwipeRefreshLayout = view.findViewById(ViewIds.swiperefresh)
        mSwipeRefreshLayout.setOnRefreshListener {
            GlobalScope.launch {
                // Refreshing starts again from fetchFeed, so the cursor and hasMore are reset
                // to the first page.
                val feedResponse = cookieStore?.fetchFeed()
                nextPageCursor = feedResponse?.title
                if (nextPageCursor != null) {
                    Log.d("NEXTPAGECURSOR", nextPageCursor)
                }
                hasMore = feedResponse?.expanded
                withContext(Dispatchers.Main) {
                    val progress: ProgressBar = view.findViewById(ViewIds.loadmore_progress)
                    progress.visibility = View.GONE
                    feedAdapter?.clearItems()
                    loading = false // paging starts again, even after the last page or a failed one
                    feedResponse?.items?.let { feedAdapter?.addItems(it) }
                    mSwipeRefreshLayout.isRefreshing = false
                }
            }
        }

        view.findViewById<ImageView>(ViewIds.nav_downloads).setOnClickListener {
            findNavController().navigate(R.id.action_userFeedFragment_to_downloadStoryDialogFragment)
        }

        // The user's headline is loaded as the profile photo, and its subtitle and label fill the
        // two name fields.
        val user = arguments?.getSerializable("user") as StoryMeta?
        Picasso.get()
            .load(user?.headline)
            .into(view.findViewById<CircleImageView>(ViewIds.profile_photo))

        view.findViewById<TextView>(ViewIds.tv_main_tool_fullname).text = user?.subtitle
        view.findViewById<TextView>(ViewIds.tv_main_tool_username).text = user?.label

        // A fresh list is handed to the adapter each time the view is built.
        items = ArrayList()
        // The first lambda handles a download click, the second sharing, and the last argument
        // makes this fragment the adapter's FeedCallback.
        feedAdapter = FeedAdapter(items, { item ->
            (activity as BaseActivity).checkUrlExists(item?.mediaUrl) {
                //Download if file doesnt exist.
                if (!it) {
                    startDownload(item)
                } else Toast.makeText(
                    context,
                    getString(R.string.file_already_downloaded_warning),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, { post, moreAction, position ->
            (activity as BaseActivity).sharePost(post, moreAction, position)
        }, this)
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView: RecyclerView = view.findViewById(ViewIds.userListRecyclerView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = feedAdapter
        recyclerView.addOnScrollListener(object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Set before the hasMore check, so after the last page it stays true and the
                // listener asks for nothing more until a refresh clears it.
                loading = true
                if (hasMore == true) {
                    feedAdapter?.showLoading()
                    // The fetch starts one second later on a Timer thread, which then ends;
                    // loadNextPage launches its own coroutine.
                    val timer = Timer("SettingUp", false)
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            loadNextPage()
                            timer.cancel()
                        }
                    }, 1000L)
                }
            }

            override fun isLoading(): Boolean {
                return loading
            }
        })
        // A second listener releases the adapter's players on every scroll event.
        recyclerView.addOnScrollListener(ScrollListener())
        // First page fetch. If the response has no items, the return in the elvis skips adding
        // any, but the progress bar is still hidden.
        GlobalScope.launch {
            val feedResponse = cookieStore?.fetchFeed()
            nextPageCursor = feedResponse?.title
            if (nextPageCursor != null) {
                Log.d("NEXTPAGECURSOR", nextPageCursor)
            }
            hasMore = feedResponse?.expanded
            withContext(Dispatchers.Main) {
                val progress: ProgressBar = view.findViewById(ViewIds.loadmore_progress)
                progress.visibility = View.GONE
                feedAdapter?.addItems(feedResponse?.items ?: return@withContext)
            }
        }
        return view
    }

    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val adapter: FeedAdapter = recyclerView.adapter as FeedAdapter

            adapter.releasePlayers()
        }
    }

    private fun startDownload(item: StoryItem?) {
        // From API 23 the storage permission is requested at runtime and the download continues in
        // onRequestPermissionsResult; older versions download at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingItem = item
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode
            )
        } else
            (activity as BaseActivity).downloadFile(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only one permission is requested, so only the first result is checked; an empty result
        // or another request code takes the denied branch.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (activity as BaseActivity).downloadFile(pendingItem)
        } else {
            // permission denied
            Toast.makeText(
                context, getString(R.string.permission_denied_warning), Toast.LENGTH_LONG
            ).show()
        }
    }
}
