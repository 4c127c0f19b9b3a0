/*
 * Shows the items of one highlight in a three-column grid and opens a post viewer for a tapped
 * item. onCreateView reads a StoryMeta under "user" and a LoginSession under "highlight" from the
 * arguments. It passes the highlight's id to loadUserHighlights and sets the title and back
 * button. loadUserHighlights fetches stories in the background, then attaches a PostImageAdapter
 * whose click handler builds a StoryItem for PostViewFragment from the tapped item and the stored
 * user.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.os.bundleOf
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.PostImageAdapter
import com.dalvorix.storysaver.model.LoginSession
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HighlightFragment : BaseFragment() {
    private var highlight: LoginSession? = null
    /**
     * Assigned in onCreateView before loadUserHighlights starts, so the click handler's getUser
     * calls see it.
     */
    private var user: StoryMeta? = null

    private fun loadUserHighlights(str: String?) {
        GlobalScope.launch {
            val fetchHighlights = cookieStore?.fetchStories(str)
            withContext(Dispatchers.Main) {
                // Reads the fragment's view when the fetch finishes; if it is null, no adapter is
                // set and the fetched items are dropped.
                val it = view
                if (it != null) {
                    // Each call sets a new adapter and replaces any earlier one.
                    it.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.setAdapter(
                        PostImageAdapter(fetchHighlights) { userInfo ->
                            val post = StoryItem().apply {
                                mediaUrl = userInfo?.mediaUrl
                                storyType = userInfo?.storyType
                                id = userInfo?.id
                                isVideo = userInfo?.isVideo
                                thumbnailUrl = userInfo?.thumbnailUrl
                                createdAt = userInfo?.timestamp
                                // These owner fields come from the user argument, not from the
                                // tapped item: headline, caption, label and subtitle fill
                                // profilePicUrl, userPk, owner and fullName.
                                profilePicUrl = getUser()?.headline
                                userPk = getUser()?.caption
                                owner = getUser()?.label
                                fullName = getUser()?.subtitle
                            }
                            bundleOf("post" to post)
                            val itemPage = PostViewFragment(post)
                            itemPage.show(parentFragmentManager, "PostViewFragment")
                        })
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceS: Bundle?): View? {
        // Reuses a view kept by BaseFragment when one exists, which skips the argument reads and
        // the fetch below.
        if (rootView != null) {
            return rootView
        }
        val view = inflater.inflate(R.layout.fragment_highlight, container, false)
        val layout = GridLayoutManager(context, 3)
        view.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView).layoutManager = layout
        user = arguments?.getSerializable("user") as StoryMeta?
        highlight = arguments?.getSerializable("highlight") as LoginSession?
        loadUserHighlights(highlight?.id)
        // The reel title shows the highlight's title.
        view.findViewById<TextView>(ViewIds.tv_highlight_reel_title).setText(highlight?.title)
        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            activity?.onBackPressed()
        }
        return view
    }

    fun getUser(): StoryMeta? {
        return this.user
    }
}
