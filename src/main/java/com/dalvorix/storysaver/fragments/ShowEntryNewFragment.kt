/*
 * Shows one saved post full-screen as a dialog. Posts of type "GraphVideo" or "GraphStoryVideo"
 * play in an ExoPlayer view, "GraphSidecar" posts get a swipeable pager of
 * SidecarPagerDownloadFragment pages, and any other post shows one image. onCreateView builds the
 * view once and later calls reuse rootView. The player is released in onPause or onStop, depending
 * on SDK level, and rebuilt in onResume through restorePlayer. Buttons delete the post through
 * Fetch and the database, share its files as FileProvider content URIs, or open the poster's
 * profile, with the pager listener and the repost button sharing the position field.
 */
package com.dalvorix.storysaver.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.database.DownloadEntity
import com.dalvorix.storysaver.database.PostWithDownloadsEntity
import com.dalvorix.storysaver.utils.ViewUtils
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import jp.shts.android.storiesprogressview.StoriesProgressView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File

/**
 * storyGroup may be null; its post type picks the layout and the share path. The delete button
 * casts openFragment's activity to BaseActivity to reach the database, and onDismiss runs on the
 * main thread just before dismiss.
 */
class ShowEntryNewFragment(val storyGroup: PostWithDownloadsEntity?, val openFragment: Fragment, val onDismiss: () -> Unit) : DialogFragment() {

    /**
     * Set in onViewCreated and returned by onCreateView on later calls, so the view tree is
     * inflated and its player started only once.
     */
    private var rootView: View? = null
    /**
     * Null whenever released; restorePlayer reads this null as the sign that a rebuild is needed.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var downloader: Fetch? = null
    /**
     * Index of the current pager page, starting at 0 like the first page; onPageSelected updates
     * it after pausing the page being left, and the repost button reads it.
     */
    var position = 0
    /**
     * Page fragments keyed by page position, filled by getItem; a recreated page overwrites its
     * entry.
     */
    val fragments = SparseArray<SidecarPagerDownloadFragment>()
    /**
     * Only the first page that getItem builds gets shouldPlay set; later pages start their player
     * only through setupPlayer in onPageSelected.
     */
    var pendingFirstFragment = true

    /**
     * Fetch over OkHttp with a namespace and at most 3 concurrent downloads; here it is only used
     * to delete download requests by id, and onDestroy closes it. It needs an attached context,
     * since context!! throws otherwise.
     */
    private fun buildDownloader(): Fetch {
        val okHttpClient = OkHttpClient.Builder()
            .build()

        val fetchConfiguration = FetchConfiguration.Builder(context!!)
            .setDownloadConcurrentLimit(3)
            .setNamespace("InstaStorySaver")
            .setHttpDownloader(OkHttpDownloader(okHttpClient))
            .build()

        return Fetch.getInstance(fetchConfiguration)
    }

    /**
     * Nulling after release makes repeated calls no-ops and lets restorePlayer see the released
     * state.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * The kept view's video lost its player in onPause or onStop: it gets a new one.
     */
    private fun restorePlayer() {
        val playerView = rootView?.findViewById<PlayerView>(R.id.playerView)
        // A view that still holds a player while the field is null was released earlier; an image
        // or sidecar layout never sets one, so nothing is rebuilt there.
        if (player == null && playerView?.player != null) {
            playVideo(playerView, storyGroup?.downloads?.get(0)?.sourcePath)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onStop: only one of the two releases applies, chosen by SDK level, so API 23
        // and lower release on pause and newer levels release on stop.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; it makes the dialog fill the
        // screen.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onResume() {
        super.onResume()
        restorePlayer()
    }

    override fun onStop() {
        super.onStop()
        // Calls the fragment underneath directly, so it can refresh once this dialog stops
        // covering it.
        openFragment.onResume()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        downloader = buildDownloader()
        // Keeps this instance, with rootView and downloader, across configuration changes.
        retainInstance = true
    }

    override fun onDestroy() {
        super.onDestroy()
        downloader?.close()
    }

    /**
     * The app-specific "_u" link goes first and is limited to the package. If no activity takes
     * it, the plain profile link opens in any handler, such as a browser.
     */
    private fun openInstagramProfile(username: String?) {
        val uri = Uri.parse("http://instagram.com/_u/$username")
        val profileIntent = Intent(Intent.ACTION_VIEW, uri)

        profileIntent.setPackage("com.instagram.android")

        try {
            startActivity(profileIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$username")
                )
            )
        }

    }

    /**
     * Turns the file path in uri into a content URI with the authority packageName + ".provider",
     * and grants read access to the receiver. The chooser is always shown; with instagram true,
     * its targets are limited to that package.
     */
    private fun shareImageFile(uri: Uri?, instagram: Boolean, shareText: String?) {
        val uriForFile = FileProvider.getUriForFile(
            context!!,
            context?.packageName + ".provider",
            File(uri?.path)
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        if (shareText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (instagram) {
            intent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(intent, "Share to"))
    }

    /**
     * Same steps as shareImageFile, but with a video MIME type.
     */
    private fun shareVideoFile(uri: Uri?, instagram: Boolean, shareText: String?) {
        val uriForFile = FileProvider.getUriForFile(
            context!!,
            context?.packageName + ".provider",
            File(uri?.path)
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        if (shareText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (instagram) {
            intent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(intent, "Share to"))
    }

    private fun shareImageFiles(uris: List<DownloadEntity?>?, instagram: Boolean, shareText: String?) {
        val uriForFile = ArrayList<Uri?>()
        for (i in 0 until uris?.size!!) {
            val photoURI: Uri? = FileProvider.getUriForFile(
                context!!,
                context?.packageName + ".provider",
                File(uris[i]?.sourcePath))
            uriForFile.add(photoURI)
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "*/*"
        if (shareText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriForFile)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (instagram) {
            intent.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(intent, "Share to"))
    }

    /**
     * Creates a new player and overwrites the field each call, so any earlier player must already
     * be released. The source path is parsed as a Uri, and playWhenReady starts playback once it
     * is buffered.
     */
    private fun playVideo(playerView: PlayerView, videoUrl: String?) {
        player = SimpleExoPlayer.Builder(context!!).build()

        val userAgent = Util.getUserAgent(context!!, "mediaPlayerSample")
        mediaDataSourceFactory = DefaultDataSourceFactory(context!!, userAgent)
        val videoSource: MediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(
            Uri.parse(videoUrl))
        player!!.prepare(videoSource, false, false)
        player!!.playWhenReady = true
        // A transparent shutter avoids a solid cover before the first frame renders.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player
        playerView.requestFocus()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Returns the kept view so a second call does not inflate it again or start a second
        // player.
        if (rootView != null) {
            return rootView!!
        }

        val root = inflater.inflate(R.layout.fragment_show_entry, container, false)

        // A null storyGroup or an unknown type falls through to the image branch.
        if (storyGroup?.post?.type == "GraphVideo" || storyGroup?.post?.type == "GraphStoryVideo") {
            val playerView = root.findViewById<PlayerView>(R.id.playerView)
            playVideo(playerView, storyGroup.downloads[0].sourcePath)
            playerView.visibility = View.VISIBLE

        }else if (storyGroup?.post?.type == "GraphSidecar") {
            // The counter starts at the first page, e.g. "1/3" for three downloads.
            root.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text = "1/${storyGroup.downloads.size}"
            root.findViewById<ViewPager>(ViewIds.viewpager).adapter =
                object : FragmentStatePagerAdapter(
                    childFragmentManager,
                    -2
                ) {
                    override fun getItem(position: Int): Fragment {
                        // The adapter calls getItem whenever a page needs building, so a page may
                        // be created again; each call makes a new fragment.
                        val fragment =  SidecarPagerDownloadFragment.newInstance(storyGroup.downloads[position])
                        fragments.put(position, fragment)
                        if (pendingFirstFragment) {
                            fragment.shouldPlay = true
                            pendingFirstFragment = false
                        }
                        return fragment
                    }

                    override fun getCount(): Int {
                        return storyGroup.downloads.size
                    }
                }
            root.findViewById<ViewPager>(ViewIds.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}
                override fun onPageSelected(position: Int) {
                    // Reads the old position before it is overwritten. Swiping from 0 to 1 with
                    // three items pauses page 0 if its download is "GraphVideo", sets position to
                    // 1, shows "2/3", then calls setupPlayer on page 1.
                    val currentElement = storyGroup.downloads[this@ShowEntryNewFragment.position]
                    if (currentElement?.type == "GraphVideo") {
                        fragments[this@ShowEntryNewFragment.position]?.onPause();
                    }

                    this@ShowEntryNewFragment.position = position

                    root.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text = "${position + 1}/${storyGroup.downloads.size}"

                    // True only when getItem has already built that page.
                    if (fragments.indexOfKey(position) >= 0) {
                        fragments[position]?.setupPlayer()
                    }
                }
            })
            root.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.VISIBLE
        } else {
            val imgView = root.findViewById<ImageView>(R.id.imgview)
            ViewUtils.loadImage(imgView, storyGroup?.downloads?.get(0)?.sourcePath)
            imgView.visibility = View.VISIBLE
        }
        // The progress bar always gets one segment, whatever the download count.
        root.findViewById<StoriesProgressView>(ViewIds.stories).setStoriesCount(1)
        root.findViewById<StoriesProgressView>(ViewIds.stories).startStories()

        root.findViewById<ImageView>(ViewIds.btn_delete).setOnClickListener {
            // Runs off the main thread. It deletes each download's Fetch request and the
            // thumbnail's, then removes the download rows before the post row. Every
            // fetchRequestId and thumbnailFetchId must be non-null, since !! throws.
            GlobalScope.launch {

                for (i in 0 until storyGroup?.downloads?.size!!) {
                    downloader?.delete(storyGroup.downloads[i].fetchRequestId!!)
                }

                // The post's thumbnail download as well
                downloader?.delete(storyGroup.post.thumbnailFetchId!!)

                (openFragment.activity as BaseActivity).database?.postDao()?.deleteDownloads(storyGroup.downloads)
                (openFragment.activity as BaseActivity).database?.postDao()?.deletePost(storyGroup.post)

                // The UI calls must run on the main thread; onDismiss runs before the dialog
                // closes.
                withContext(Dispatchers.Main) {
                    onDismiss()
                    dismiss()
                }
            }
        }

        // Repost targets the Instagram package; for a sidecar it shares only the current page, as
        // video or image by that download's type.
        root.findViewById<ImageView>(ViewIds.btn_repost).setOnClickListener {
            if (storyGroup?.post?.type == "GraphVideo" || storyGroup?.post?.type == "GraphStoryVideo")
            {
                shareVideoFile(storyGroup.downloads[0].sourcePath?.toUri(), true, storyGroup.post.text)
            }
            else if (storyGroup?.post?.type == "GraphSidecar")
            {
                val element = storyGroup.downloads[position]
                if (element.type == "GraphVideo") {
                    shareVideoFile(storyGroup.downloads[position].sourcePath?.toUri(), true, storyGroup.post.text)
                } else {
                    shareImageFile(storyGroup.downloads[position].sourcePath?.toUri(), true, storyGroup.post.text)
                }
            }
            else
            {
                shareImageFile(storyGroup?.downloads?.get(0)?.sourcePath?.toUri(), true, storyGroup?.post?.text)
            }
        }

        // Plain share has no package limit, and a sidecar sends all its downloads at once.
        root.findViewById<ImageView>(ViewIds.btn_share).setOnClickListener {
            if (storyGroup?.post?.type == "GraphVideo" || storyGroup?.post?.type == "GraphStoryVideo")
            {
                shareVideoFile(storyGroup.downloads[0].sourcePath?.toUri(), false, storyGroup.post.text)
            }
            else if (storyGroup?.post?.type == "GraphSidecar")
            {
                shareImageFiles(storyGroup.downloads, false, storyGroup.post.text)
            }
            else
            {
                shareImageFile(storyGroup?.downloads?.get(0)?.sourcePath?.toUri(), false, storyGroup?.post?.text)
            }
        }

        root.findViewById<ImageView>(ViewIds.btn_open_insta).setOnClickListener {
            // A username equal to the empty string opens nothing.
            if (storyGroup?.post?.username != "") {
                openInstagramProfile(storyGroup?.post?.username)
            }
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept for onCreateView's reuse and for restorePlayer's player lookup.
        rootView = view
    }

}
