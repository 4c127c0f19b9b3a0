/*
 * Shows one user's stories in a three-column grid and their highlights in a horizontal row.
 * onCreateView inflates the layout and sets the layout managers. Each onResume starts two
 * background fetches through cookieStore, keyed by the user's caption, and each switches to the
 * main thread to update the views and install an adapter. Tapping an item first shows an
 * interstitial, and only after it closes does the fragment open a highlight screen or a post
 * dialog. That screen or dialog is built from the tapped item and the user fields.
 */
package com.dalvorix.storysaver.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.HighlightActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.HighlightAdapter
import com.dalvorix.storysaver.adapter.StoryAdapter
import com.dalvorix.storysaver.model.LoginSession
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.model.StoryMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerStoryFragment : BaseFragment() {
  /**
   * Set by newInstance. Both loaders dereference it with !!, so it and its caption must be
   * non-null before onResume runs, or the coroutine throws.
   */
  var user: StoryMeta? = null

  private fun loadUserHighlights() {
    // Fetch in the background, then update the views on the main thread.
    GlobalScope.launch {
      val highlightItemList: ArrayList<LoginSession>? =
          cookieStore?.fetchHighlights(user!!.caption ?: throw NullPointerException())

      withContext(Dispatchers.Main) {
        // A null list is not size 0, so a null result leaves the row visible; the adapter below is
        // set in both cases.
        if (highlightItemList?.size == 0) {
          view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.visibility = View.GONE
        }

        // view is null once the view is destroyed, so results that arrive late are dropped without
        // touching the UI.
        view?.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.adapter =
            HighlightAdapter(highlightItemList) { highlight ->
              (activity as BaseActivity).showInterstitialAd(
                  object : BaseActivity.AdCloseListener {
                    override fun onAdClosed() {
                      startActivity(
                          Intent(requireContext(), HighlightActivity::class.java).also {
                            // HighlightActivity receives both the tapped highlight and the owning
                            // user as extras.
                            it.putExtra("highlight", highlight)
                            it.putExtra("user", user)
                          })
                    }
                  })
            }
      }
    }
  }

  private fun loadUserStories() {
    // Fetch in the background, then update the views on the main thread.
    GlobalScope.launch {
      val medias = cookieStore?.fetchUserReels(
          user!!.caption ?: throw NullPointerException(),
          requireContext()
      )

      withContext(Dispatchers.Main) {
        // The progress bar is hidden whatever the fetch returned.
        view?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE
        // As with highlights, a null medias skips the empty layout, and the else branch builds an
        // adapter from null.
        if (medias?.size == 0) {
          view?.findViewById<RelativeLayout>(ViewIds.lyt_empty)?.visibility = View.VISIBLE
        } else {
          view?.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.adapter =
              StoryAdapter(medias) {
                (activity as BaseActivity).showInterstitialAd(
                    object : BaseActivity.AdCloseListener {
                      override fun onAdClosed() {
                        PostViewFragment(StoryItem().apply {
                          this.mediaUrl = it?.url
                          // A videoFlag of exactly 1 marks the item as video; storyType and
                          // isVideo both follow it.
                          this.storyType = if (it?.videoFlag == 1) "GraphVideo" else "GraphImage"
                          // A null id or item gives the literal id "null".
                          this.id = it?.id.toString()
                          // For example, a videoFlag of 2 or null gives isVideo false and the type
                          // "GraphImage".
                          this.isVideo = it?.videoFlag == 1
                          this.thumbnailUrl = it?.thumbnailUrl
                          // Like id, a null userPk becomes the string "null".
                          this.userPk = it?.userPk.toString()
                          // Owner, picture and name come from the pager's user, not from the
                          // tapped item.
                          this.owner = user?.label
                          this.profilePicUrl = user?.headline
                          this.fullName = user?.subtitle
                        }).show(childFragmentManager, "PostViewFragment")
                      }
                    })
              }
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so returning to the fragment refetches and replaces both adapters; the
    // two loads run concurrently and may finish in either order.
    loadUserStories()
    loadUserHighlights()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = inflater.inflate(R.layout.fragment_pager_post, container, false)
    rootView.findViewById<RecyclerView>(ViewIds.userStoryItemsRecyclerView)?.apply {
      // Stories are laid out three per row.
      this.layoutManager = GridLayoutManager(requireContext(), 3)
    }
    val horizontalLayoutManager =
        LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    rootView.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView).apply {
      this.layoutManager = horizontalLayoutManager
      // Visible by default; loadUserHighlights hides it only when the fetched list is empty.
      this.visibility = View.VISIBLE
    }
    return rootView
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    fun newInstance(user: StoryMeta?): PagerStoryFragment {
      // Creates the fragment and assigns the user that both loaders and the tap handlers read.
      return PagerStoryFragment().apply { this.user = user }
    }
  }
}
