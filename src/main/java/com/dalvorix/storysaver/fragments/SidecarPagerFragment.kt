/*
 * Shows one story page, a StoryItem, as a zoomable image or a video in a shared layout, and runs
 * an ExoPlayer whose life follows the fragment's. newInstance stores the item in post, and
 * onCreateView switches between the image and player views. The player exists only from a resume
 * or a setupPlayer call until the next pause, stop or destroy. While shouldPlay is false, a video
 * page shows its player view but plays nothing until setupPlayer is called.
 */
package com.dalvorix.storysaver.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.utils.ViewUtils

/**
 * One page of a story. post.storyType selects image or video, and mediaUrl is the address loaded in
 * either case.
 */
class SidecarPagerFragment : BaseFragment() {
    /**
     * Null whenever no playback is active; releasePlayer resets it.
     */
    private var player: SimpleExoPlayer? = null // ExoPlayer
    var post: StoryItem? = null
    /**
     * Reassigned on every initializePlayer call; as a lateinit field, it is read only after that.
     */
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    var shouldPlay = false

    companion object {
        /**
         * The item is stored directly on the new instance, and onCreateView expects it to be
         * there.
         */
        fun newInstance(storyItem: StoryItem): SidecarPagerFragment
        {
            val fragment = SidecarPagerFragment()
            fragment.post = storyItem
            return fragment
        }
    }

    private fun releasePlayer() {
        player?.release()
        // Setting the field to null makes repeat calls from onStop and onDestroy after onPause do
        // nothing.
        player = null
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        // Playback needs both shouldPlay and post.storyType equal to "GraphVideo". The player is
        // rebuilt on every resume because onPause released it.
        if(shouldPlay) {
            when(post?.storyType) {
                "GraphVideo" -> {
                    val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
                    // mediaUrl is read at resume time, so it reflects post as it stands then.
                    initializePlayer(playerView, post?.mediaUrl)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A non-null inherited rootView skips both inflation and the storyType switch.
        rootView?.let {
            return rootView
        }
        val rootView =
            inflater.inflate(R.layout.fragment_sidecar_pager, container, false)
        // Any other storyType value leaves both views as the layout defines them.
        when(post?.storyType) {
            "GraphImage" -> {
                rootView?.findViewById<PhotoView>(ViewIds.img_post)?.run {
                    // loadImage receives the PhotoView itself, and mediaUrl is passed through even
                    // when it is null.
                    ViewUtils.loadImage(this, post?.mediaUrl)
                }
                rootView?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.VISIBLE
                rootView?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
            }
            "GraphVideo" -> {
                rootView?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.GONE
                rootView?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.VISIBLE
            }
        }
        return rootView
    }

    private fun initializePlayer(view: PlayerView?, url: String?) {
        // context!! throws if the fragment is not attached.
        player = SimpleExoPlayer.Builder(context!!).build()
        mediaDataSourceFactory = DefaultDataSourceFactory(
                context!!,
                Util.getUserAgent(context!!, "mediaPlayerSample")
        )

        // For videos, mediaUrl is also the media source, so it must point at playable content.
        val mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(url))
        // Neither the position nor the state of the new player is reset.
        player?.prepare(mediaSource, false, false)
        // Starts playing once ready, without a separate start call.
        player?.playWhenReady = true
        view?.setShutterBackgroundColor(Color.TRANSPARENT)
        // Binding the player makes the PlayerView render it and show its controls.
        view?.setPlayer(player)
        view?.requestFocus()
    }

    fun setupPlayer() {
        // Skips the shouldPlay and storyType checks, so the caller must make sure the page holds a
        // video.
        val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
        initializePlayer(playerView, post?.mediaUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is a no-op when onPause or onStop has already cleared player.
        releasePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
