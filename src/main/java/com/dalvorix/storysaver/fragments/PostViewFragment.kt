/*
 * Shows one story item in a full-screen dialog as one of three things: a zoomable image, a video
 * played with ExoPlayer once its thumbnail loads, or a swipeable pager of child items with an
 * "n/total" counter. preparePlayer creates the player. onPause or onStop releases it, and onResume
 * rebuilds it through restorePlayer when the video view still holds one. In pager mode, the
 * adapter records each page it builds in pagerFragments by position, so the page-change listener
 * can pause the page being left and start the selected one. Download, repost and share hand the
 * post to BaseActivity, and download first passes a storage-permission request.
 */
package com.dalvorix.storysaver.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class PostViewFragment(private val post: StoryItem?): DialogFragment() {
    /**
     * Assigned afresh on every preparePlayer call and read only there.
     */
    private lateinit var dataSourceFactory: DataSource.Factory
    /**
     * Index of the selected pager page, starting at 0 to match the first page; it stays 0 for
     * image and video posts.
     */
    private var currentPosition: Int = 0
    /**
     * Links the request made in checkStoragePermission to the check in onRequestPermissionsResult.
     */
    private val requestCode = 100
    /**
     * Filled by the adapter's getItem, and a later getItem for the same position replaces the
     * entry; nothing here removes entries.
     */
    private val pagerFragments = SparseArray<SidecarPagerFragment>()
    /**
     * Cleared by the first getItem call, so only the first page the adapter builds gets shouldPlay
     * set.
     */
    private var autoPlayPending = true

    private var player: SimpleExoPlayer? = null

    /**
     * player is null for image and sidecar posts, before the load callback has fired, and once
     * released until restorePlayer builds it again.
     */
    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            // Nulling the field is what lets restorePlayer see that a release happened.
            player = null
        }
    }

    /**
     * A video view that lost its player in onPause or onStop gets a new one.
     */
    private fun restorePlayer() {
        val videoView = view?.findViewById<PlayerView>(ViewIds.playerView)
        // releasePlayer never clears videoView.player, so a non-null view player means a video was
        // shown earlier. For image and pager posts, or before the thumbnail callback fires, it is
        // null and nothing is built.
        if (player == null && videoView?.player != null) {
            preparePlayer(videoView, post?.mediaUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // Keeps this instance, and with it post, across configuration changes.
        retainInstance = true
    }

    override fun onPause() {
        super.onPause()
        // This check and the one in onStop are complementary on Util.SDK_INT, so exactly one of onPause or
        // onStop releases the player.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        restorePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_post_view, container, false)

        // A null post or an unmatched storyType value takes no branch, and all three views keep their
        // layout visibility.
        when (post?.storyType) {
            "GraphImage", "GraphStoryImage" -> {
                Picasso.get().load(post?.mediaUrl).into(view.findViewById<PhotoView>(ViewIds.img_post))
                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.VISIBLE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.GONE
            }
            "GraphVideo", "GraphStoryVideo" -> {
                // Tied to this fragment, so the callback never comes once the viewer has closed.
                Glide.with(this).load(post?.thumbnailUrl).into(object : CustomTarget<Drawable>() {
                    // The loaded drawable is never used; the thumbnail load only delays player
                    // creation.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The first player is made here, so player stays null until this fires.
                        preparePlayer(view.findViewById<PlayerView>(ViewIds.playerView), post?.mediaUrl)
                    }

                    // Clearing the thumbnail leaves the player untouched.
                    override fun onLoadCleared(placeholder: Drawable?) { }
                })
                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.GONE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.VISIBLE
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.GONE
            }
            "GraphSidecar" -> {
                // Scale the pager height to the first child's proportions at full screen width
                val multiplier = resources.displayMetrics.widthPixels
                // Example: widthPixels 1080, mediaHeight 1350, mediaWidth 1080 gives 1,458,000 / 1080 =
                // 1350 px. A null children list, mediaHeight or mediaWidth throws at the !!.
                val height = multiplier * post?.children?.get(0)?.mediaHeight!!
                // Integer division truncates, and ratio is used as the pager height in pixels. An
                // empty children list throws at get(0).
                val ratio = height / post?.children?.get(0)?.mediaWidth!!
                view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text = "1/${post?.children?.size}"
                view.findViewById<ViewPager>(ViewIds.viewpager).layoutParams.height = ratio
                // Pages belong to childFragmentManager, so they are owned by this dialog.
                view.findViewById<ViewPager>(ViewIds.viewpager).adapter = object : FragmentStatePagerAdapter(childFragmentManager, -2) {
                    override fun getCount(): Int {
                        // Throws if children is null.
                        return post?.children?.size!!
                    }

                    override fun getItem(position: Int): Fragment {
                        val child = post?.children?.get(position)
                        // A null child throws here.
                        val page = SidecarPagerFragment.newInstance(child!!)
                        // Recorded so that onPageSelected can reach the page by position.
                        pagerFragments.put(position, page)
                        if (autoPlayPending) {
                            page.shouldPlay = true
                            autoPlayPending = false
                        }
                        return page
                    }
                }
                view.findViewById<ViewPager>(ViewIds.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(i: Int) {
                        // This reads currentPosition before it is overwritten below, so it refers
                        // to the page being left. Only pages whose child storyType is "GraphVideo" get
                        // onPause().
                        if (post?.children?.get(currentPosition)?.storyType == "GraphVideo") {
                            val currentPage = pagerFragments[currentPosition]
                            // Calls the page's onPause directly, outside the fragment manager's
                            // lifecycle.
                            currentPage?.onPause()
                        }
                        currentPosition = i
                        view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text = "${i + 1}/${post?.children?.size}"
                        // Only pages the adapter has already built get setupPlayer. Example: a
                        // swipe from 0 to 1 with child 0 of type GraphVideo pauses page 0, sets
                        // currentPosition to 1, shows "2/N" and starts page 1 if it is recorded.
                        if (pagerFragments.indexOfKey(i) >= 0) {
                            val pageFragment = pagerFragments[i]
                            pageFragment?.setupPlayer()
                        }
                    }
                    override fun onPageScrollStateChanged(i: Int) { }
                    override fun onPageScrolled(i: Int, v: Float, i2: Int) { }
                })
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.VISIBLE
                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.GONE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
            }
        }
        // Downloads only when checkUrlExists reports that mediaUrl is absent; otherwise it just
        // warns.
        view.findViewById<ImageView>(ViewIds.img_tool_download).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as BaseActivity).checkUrlExists(post?.mediaUrl) {
                    if (!it) checkStoragePermission() else {
                        Toast.makeText(context, getString(R.string.file_already_downloaded_warning), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
        // The true flag marks a repost and share passes false; currentPosition tells sharePost
        // which child is showing.
        view.findViewById<ImageView>(ViewIds.nav_repost).setOnClickListener {
            (activity as BaseActivity).sharePost(post, true, currentPosition, view)
        }
        view.findViewById<ImageView>(ViewIds.nav_share).setOnClickListener {
            (activity as BaseActivity).sharePost(post, false, currentPosition, view)
        }
        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            // Closing runs onPause and onStop, so one of them releases the player.
            dismiss()
        }
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // grantResults is empty when the request is interrupted. Any other request code also shows
        // the denial toast.
        if (requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (activity as BaseActivity).downloadFile(post, false, view)
        } else {
            Toast.makeText(context, getString(R.string.permission_denied_warning), Toast.LENGTH_LONG).show()
        }
    }

    private fun checkStoragePermission() {
        // Before Android M, storage permission is granted at install time, so the download starts
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        } else {
            (activity as BaseActivity).downloadFile(post, false, view)
        }
    }

    private fun preparePlayer(videoView: PlayerView, previewImageUrl: String?) {
        // context!! throws if the fragment is detached, for example when a late Glide callback
        // arrives.
        player = SimpleExoPlayer.Builder(context!!).build()
        dataSourceFactory = DefaultDataSourceFactory(context!!, Util.getUserAgent(context!!, "mediaPlayerSample"))
        // Both callers pass post?.mediaUrl as previewImageUrl, so this parses the video address.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(previewImageUrl))
        // The two false flags keep the previous position and state rather than resetting them.
        player?.prepare(videoSource, false,false)
        // Playback starts by itself once enough media is buffered.
        player?.playWhenReady = true
        videoView.setShutterBackgroundColor(Color.TRANSPARENT)
        // Attaching the player to the view is what restorePlayer later checks for.
        videoView.player = player
        videoView.requestFocus()
    }

    /**
     * Only the superclass runs here, so the player is released by onPause or onStop, not here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
