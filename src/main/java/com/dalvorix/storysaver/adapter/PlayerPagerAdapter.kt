/*
 * Builds one pager page for each StoryItem, showing either a zoomable photo or a video player on
 * that page. instantiateItem inflates the page, chooses photo or video from isVideo, and stores
 * the view in views under its position. destroyItem releases that page's player and removes the
 * page from views. Each video page gets its own player, which is prepared but not started.
 * pausePlayerAt stops the player on the page stored under currentPosition and then records the
 * given position, so callers pass the new position whenever the shown page changes.
 */
package com.dalvorix.storysaver.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.utils.ViewUtils

class PlayerPagerAdapter( activity: Context, val items: ArrayList<StoryItem>?) : PagerAdapter() {
    private val context: Context
    /**
     * Holds only the pages that are currently instantiated, keyed by position, so pausePlayerAt
     * can find a page's player.
     */
    private val views: SparseArray<View>
    private val inflater: LayoutInflater

    /**
     * Last position passed to pausePlayerAt, starting at 0. Its page is looked up in views.
     */
    private var currentPosition = 0
    private var pagerContainer: ViewGroup? = null

    init {
        context = activity
        views = SparseArray()
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so a page matches only
        // its own view.
        return view === obj
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        pagerContainer = container
        val view: View = inflater.inflate(R.layout.item_sidecar_pager, container, false)
        val imageView: PhotoView = view.findViewById(R.id.img_post)
        // items must be non-null and the item must have a non-null isVideo, or the !! throws here.
        val isVideo: Boolean = items?.get(position)?.isVideo!!
        val imageUrl: String? = items?.get(position)?.mediaUrl
        if (isVideo) {
            val playerView: PlayerView? = view.findViewById(ViewIds.playerView)
            // The player is attached before the visibility switch, so the page already holds a
            // prepared player when it becomes visible.
            preparePlayer(playerView, imageUrl)
            imageView.visibility = View.GONE
            view.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.VISIBLE
            view.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
            ViewUtils.loadImage(imageView, imageUrl)
        }

        // The page is recorded before it is attached, and destroyItem removes this same entry.
        views.put(position, view)
        container.addView(view)
        return view
    }


    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        try {
            val view = item as View
            val playerView: PlayerView = view.findViewById(ViewIds.playerView)
            // The player is released before the page leaves the container. A page with no player
            // yet gives null and skips the release.
            playerView.player?.release()
            views.remove(position)
            // If the cast, the lookup or the release throws, the exception is caught and these
            // later steps do not run.
            container.removeView(view)
        } catch (e: Exception) {
        }

    }

    private fun preparePlayer(videoView: PlayerView?, videoUrl: String?) {
        val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
        val dataSourceFactory: DefaultDataSourceFactory =  DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"))
        val videoSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl))
        // playWhenReady is false, so the video buffers but starts only when the user or the player
        // view starts it.
        player.prepare(videoSource, false, false)
        player.playWhenReady = false;
        videoView?.setShutterBackgroundColor(Color.TRANSPARENT)
        videoView?.player = player
        videoView?.requestFocus()
        videoView?.player?.addListener(PlayerEventListener())
    }


    class PlayerEventListener() : Player.EventListener {

        override fun onLoadingChanged(isLoading: Boolean) {
            // Do nothing.
        }

    }

    fun pausePlayerAt(position:Int) {
        try {
            // Setting playWhenReady to false pauses the player without releasing it. Nothing
            // happens if that page is not in views.
            views.get(currentPosition)?.findViewById<PlayerView>(ViewIds.playerView)?.player?.playWhenReady = false
        }catch (e:Exception){

        }
        // A negative position still pauses the current page, but currentPosition keeps its old
        // value.
        if(position<0)return
        currentPosition=position
    }


}
