/*
 * RecyclerView adapter for a feed of StoryItem posts, where each row shows a single image, a video
 * player or a carousel pager, chosen by the item's storyType. A trailing placeholder item doubles
 * as a load-more row: showLoading appends it, getItemViewType renders the last position as that
 * row while loading is set, and setError and removeLoading switch it to an error state or drop it.
 * Bound and attached rows are tracked in attachedViews by position, so detaching a row or calling
 * releasePlayers can pause their playback. Download and share clicks go to the constructor
 * lambdas, and retry on the load-more row goes to the FeedCallback.
 */
package com.dalvorix.storysaver.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.utils.ExpandableTextView
import com.dalvorix.storysaver.utils.FeedCallback
import com.dalvorix.storysaver.utils.ViewUtils
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import org.ocpsoft.prettytime.PrettyTime

class FeedAdapter(
    private val items: ArrayList<StoryItem>?,
    private val onDownloadClick: (StoryItem) -> Unit, private val onShareClick: (StoryItem, Boolean, Int) -> Unit,
    private val listener: FeedCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View types returned by getItemViewType. Only the last position, and only while loading is
     * set, uses viewTypeLoading.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1
    private var loading = false

    private var hasError = false
    private var errorMessage: String? = null

    /**
     * Captured in onCreateViewHolder and used during binding for the fallback error text and to
     * build video players. It stays null until the first holder is created.
     */
    private var context: Context? = null

    // Item views currently attached, keyed by adapter position
    private val attachedViews = SparseArray<View>()

    /**
     * Stops playback for a row leaving the screen: the single video player stops playing when
     * ready, and a visible carousel gets pausePlayerAt(-1). The cast holds because the pager is
     * made visible only in the carousel branch of onBindViewHolder, after its PlayerPagerAdapter
     * has been set.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ItemViewHolder) {
            holder.rootView.findViewById<PlayerView>(ViewIds.playerView).player?.playWhenReady = false
            if (holder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility == View.VISIBLE) {
                (holder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).adapter as PlayerPagerAdapter).pausePlayerAt(
                    -1
                )
            }
        }
        // Drops the row from attachedViews, so releasePlayers no longer reaches it.
        attachedViews.remove(holder.adapterPosition)
    }

    /**
     * Appends an empty StoryItem as the load-more row. With loading set, the new last position is
     * rendered as viewTypeLoading instead of as a post.
     */
    fun showLoading() {
        loading = true
        addItem(StoryItem())
    }

    /**
     * Empties the list front to back with one notifyItemRemoved per item. It also resets the
     * loading and error flags, so the next list starts without a load-more row.
     */
    fun clearItems() {
        loading = false
        hasError = false
        while (getItemCount() > 0) {
            removeItem(getItem(0))
        }
    }

    fun getOnDownloadClick(): (StoryItem) -> Unit {
        return this.onDownloadClick
    }

    fun getOnShareClick(): (StoryItem, Boolean, Int) -> Unit {
        return this.onShareClick
    }

    /**
     * Pauses every tracked row: each single player stops playing when ready, and each carousel
     * adapter gets pausePlayerAt(-1). Any exception during the walk is caught and ignored, so this
     * call does not throw to the caller.
     */
    fun releasePlayers() {
        try {
            attachedViews.run {
                for (i in 0 until this.size()) {
                    val key = this.keyAt(i)
                    attachedViews.get(key)
                        ?.findViewById<PlayerView>(R.id.playerView)?.player?.playWhenReady = false
                    if (attachedViews.get(key)
                            ?.findViewById<ViewPager>(R.id.vp_item_feed_media)?.adapter != null
                    ) {
                        (attachedViews.get(key)
                            ?.findViewById<ViewPager>(R.id.vp_item_feed_media)?.adapter as PlayerPagerAdapter).pausePlayerAt(
                            -1
                        )
                    }
                }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Drops the trailing load-more row added by showLoading and assumes that row is still last. On
     * an empty list, getItem(-1) throws.
     */
    fun removeLoading() {
        loading = false

        val position = items?.size!! - 1
        val item = getItem(position)
        if (item != null) {
            items?.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * items must be non-null, because the !! here throws on a null list and every count-based
     * method depends on this call.
     */
    override fun getItemCount(): Int {
        return items?.size!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        context = parent.context

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == viewTypeLoading) {
            val v = layoutInflater.inflate(R.layout.item_loading, parent, false)
            viewHolder = LoadMoreViewHolder(v)
        } else {
            val v = layoutInflater.inflate(R.layout.item_feed_list, parent, false)
            viewHolder = ItemViewHolder(v)
        }
        return viewHolder


    }

    /**
     * A null item is ignored. Otherwise the item goes to the end and that last index is notified;
     * for example, a list of 4 becomes 5 and position 4 is inserted.
     */
    fun addItem(data: StoryItem?) {
        if (data != null) {
            items?.add(data)
            notifyItemInserted(items?.size!! - 1)
        }

    }

    fun getItem(position: Int): StoryItem? {
        return items?.get(position)
    }

    /**
     * Items are added one at a time, so each gets its own insert notification. They are appended
     * after the current last item, which includes a load-more row if one is present.
     */
    fun addItems(feedList: List<StoryItem>) {
        for (item in feedList) {
            addItem(item)
        }
    }

    /**
     * Marks the load-more row as failed or recovered and rebinds the last position, where that row
     * sits. A null message keeps the earlier errorMessage rather than clearing it.
     */
    fun setError(isError: Boolean, message: String?) {
        hasError = isError

        val position: Int = items?.size!! - 1
        notifyItemChanged(position)

        if (message != null) {
            errorMessage = message
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 6 items and loading set, position 5 is the loading row and positions 0 to
        // 4 are posts. With loading unset, every position is a post, an empty placeholder
        // included.
        return if (position == items?.size!! - 1 && loading) viewTypeLoading else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == viewTypeLoading) {
            val loadMoreViewHolder = holder as LoadMoreViewHolder
            // The error state hides the spinner and shows the error layout. It falls back to the
            // error_msg_unknown string when no message has ever been set.
            if (hasError) {
                loadMoreViewHolder.errorLayout.visibility = View.VISIBLE
                loadMoreViewHolder.progressBar.visibility = View.GONE

                loadMoreViewHolder.errorText.text =
                    errorMessage ?: context?.getString(R.string.error_msg_unknown)

            } else {
                loadMoreViewHolder.errorLayout.visibility = View.GONE
                loadMoreViewHolder.progressBar.visibility = View.VISIBLE
            }
        } else {
            val itemHolder = holder as ItemViewHolder
            itemHolder.rootView.run {
                val img: CircleImageView = findViewById(ViewIds.img_item_feed_head)
                ViewUtils.loadImage(img, items?.get(position)?.profilePicUrl)

                val tvUsername: TextView = findViewById(ViewIds.tv_item_feed_username)
                tvUsername.text = items?.get(position)?.owner

                val tvExpandable: ExpandableTextView = findViewById(ViewIds.expandable_text)
                tvExpandable.text = items?.get(position)?.caption

                val tvLikes: TextView = findViewById(ViewIds.tv_item_feed_like)
                tvLikes.text = items?.get(position)?.likeCount.toString()

                // PrettyTime formats the date relative to the current time, for example as "3
                // hours ago".
                val dateFormatter = PrettyTime()

                val tvTime: TextView =
                    findViewById(ViewIds.tv_item_feed_time)
                // createdAt holds seconds and Date takes milliseconds, hence the multiplication by
                // 1000. A null createdAt throws here.
                val timestamp = items?.get(position)?.createdAt!!
                val momentDate = Date(timestamp * 1000)

                tvTime.text = dateFormatter.format(momentDate)

                // The handlers look up items[position] using the position captured at bind time.
                // The share handlers read slidePosition at click time, so they send the carousel
                // page showing at that moment.
                findViewById<ImageView>(ViewIds.img_download).setOnClickListener {
                    onDownloadClick(items!![position])
                }

                findViewById<ImageView>(ViewIds.img_zf).setOnClickListener {
                    onShareClick(items!![position], true, itemHolder.slidePosition)
                }

                findViewById<ImageView>(ViewIds.img_share).setOnClickListener {
                    onShareClick(items!![position], false, itemHolder.slidePosition)
                }

                findViewById<ImageButton>(ViewIds.expand_collapse).setOnClickListener(
                    ExpandClickListener(
                        holder
                    )
                )

                // storyType picks one of three layouts. In each, exactly one of player view,
                // single image and pager stays visible, and the page index label appears only for
                // carousels.
                if (items!![position].storyType == "GraphSidecar") {
                    // Carousel post: media pages are shown in a pager
                    val displayMetrics = resources.displayMetrics
                    // The height keeps the media's aspect ratio at full screen width. For example,
                    // a screen 1080 px wide and media of 1080×1350 give 1080*1350/1080 = 1350 px.
                    val newHeight =
                        displayMetrics.widthPixels * items!![position].mediaHeight / items!![position].mediaWidth
                    // The label starts at page 1. A null children list shows the text "null" as the
                    // total.
                    findViewById<TextView>(ViewIds.tv_item_feed_index).text =
                        "1/" + (items!![position].children?.size?.toString() ?: "null")
                    findViewById<TextView>(ViewIds.tv_item_feed_index).visibility = View.VISIBLE
                    itemHolder.slidePosition = 0 // a recycled row's new pager starts on page 1 too
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).layoutParams.height =
                        newHeight
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).adapter =
                        PlayerPagerAdapter(context, items!![position].children)

                    // PageChangeListener keeps slidePosition, the index label and the active page
                    // in step with the pager; it replaces the one of the row's earlier binding.
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).clearOnPageChangeListeners()
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).addOnPageChangeListener(
                        PageChangeListener(
                            holder
                        )
                    )
                    // A recycled row may have been a video row, so its leftover player is stopped
                    // before the player view is hidden.
                    findViewById<PlayerView>(ViewIds.playerView)?.player?.stop()
                    findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.GONE
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility = View.VISIBLE
                } else if (items!![position].storyType == "GraphVideo") {
                    findViewById<PlayerView>(ViewIds.playerView).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.tv_item_feed_index).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.GONE
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility = View.GONE
                    // Same full-width, aspect-ratio height as the carousel, applied to the player
                    // view.
                    val newHeight =
                        getResources().getDisplayMetrics().widthPixels * items!![position].mediaHeight / items!![position].mediaWidth
                    findViewById<PlayerView>(ViewIds.playerView).layoutParams.height = newHeight
                    // context is set in onCreateViewHolder, which RecyclerView runs before a
                    // holder is ever bound.
                    val ctx = this@FeedAdapter.context ?: throw NullPointerException()
                    // A new player is created each time a video row is bound; a recycled row's
                    // earlier player is released first.
                    findViewById<PlayerView>(ViewIds.playerView)?.player?.release()
                    // The player streams mediaUrl progressively. It is prepared with resetPosition
                    // and resetState both false, and playWhenReady false keeps it paused until the
                    // user starts it.
                    val player = SimpleExoPlayer.Builder(ctx).build()
                    val userAgent = Util.getUserAgent(ctx, "mediaPlayerSample")
                    val dataSourceFactory =
                        DefaultDataSourceFactory(ctx, userAgent)
                    val mediaSource =
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(items!![position].mediaUrl))
                    player.prepare(mediaSource, false, false)
                    player.playWhenReady = false
                    // A transparent shutter lets the row behind show through until the first video
                    // frame renders.
                    findViewById<PlayerView>(ViewIds.playerView)?.setShutterBackgroundColor(Color.TRANSPARENT)
                    findViewById<PlayerView>(ViewIds.playerView)?.setPlayer(player)
                    findViewById<PlayerView>(ViewIds.playerView)?.requestFocus()
                } else {
                    // Single-image post: any player left from an earlier video binding is stopped
                    // and hidden, and the image is loaded from mediaUrl.
                    findViewById<PlayerView>(ViewIds.playerView)?.player?.stop()
                    findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE

                    findViewById<TextView>(ViewIds.tv_item_feed_index).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.VISIBLE
                    findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility = View.GONE
                    val img: ImageView = findViewById(ViewIds.img_item_feed_media)
                    ViewUtils.loadImage(img, items!![position].mediaUrl)
                }
            }

            // Registers the bound row under its position so that releasePlayers can reach it.
            attachedViews.put(position, itemHolder.rootView)
        }
    }

    /**
     * Tracks the row again when it reattaches without a rebind, since onViewDetachedFromWindow
     * removed it.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        attachedViews.put(holder.adapterPosition, holder.itemView)
    }

    /**
     * Removes the first item equal to data and notifies that index. An item that is not in the
     * list leaves the list unchanged.
     */
    fun removeItem(data: StoryItem?) {
        val index = items?.indexOf(data)!!
        if (index > -1) {
            items?.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        // Page currently shown for a carousel post
        var slidePosition: Int = 0
    }

    /**
     * Holder for the load-more row. Tapping retry or the error layout clears the error, which
     * rebinds the row with its spinner, then asks the listener to load again. With no listener,
     * only the spinner comes back.
     */
    inner class LoadMoreViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val progressBar: ProgressBar
        private val retryButton: ImageButton
        val errorText: TextView
        val errorLayout: LinearLayout

        init {
            progressBar = itemView.findViewById(R.id.loadmore_progress)
            retryButton = itemView.findViewById(R.id.loadmore_retry)
            errorText = itemView.findViewById(R.id.loadmore_errortxt)
            errorLayout = itemView.findViewById(R.id.loadmore_errorlayout)
            retryButton.setOnClickListener(this)
            errorLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.loadmore_retry, R.id.loadmore_errorlayout -> {
                    setError(false, null)
                    listener?.onLoadMoreRetry()
                }
            }
        }
    }
}
