/*
 * Turns story items into downloads and shares them, on top of encrypted preferences, a Room
 * database, a Fetch download manager and an interstitial ad, all created in onCreate. downloadFile
 * builds one high-priority thumbnail request in group 1 and one media request per child or single
 * item in group 0, marks them all with one shared guid and enqueues them. It then stores the post
 * and its download rows on a background coroutine. sharePost looks up group 0 downloads by URL and
 * either shares the existing file or queues the item in pendingDownloads and downloads it.
 * onCompleted shares that pending item once no download is still active, and snackbars report
 * start, error and batch completion.
 */
package com.dalvorix.storysaver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.database.DownloadEntity
import com.dalvorix.storysaver.database.PostEntity
import com.dalvorix.storysaver.database.StorySaverDatabase
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.preferences.EncryptedPreferences
import com.dalvorix.storysaver.preferences.PreferenceStore
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func
import okhttp3.OkHttpClient
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.MutableExtras
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import org.apache.commons.io.FilenameUtils

/**
 * The activity registers itself as the listener of its Fetch instance, so download events arrive
 * in the overrides below; most of them ignore the event.
 */
open class BaseActivity : AppCompatActivity(), FetchListener {

    /**
     * Called after the interstitial closes, or at once when none is loaded, so callers can go on
     * in both cases.
     */
    interface AdCloseListener {
        fun onAdClosed()
    }

    /**
     * A view that start, error and completion snackbars are also shown on. It is set by
     * downloadFile and cleared after an error or a finished batch, so only the first such report
     * after a request reaches it.
     */
    var downloadRequestView: View? = null
    // Set by downloadFile, cleared once its batch is reported: a later empty check reports nothing.
    private var batchRunning = false

    /**
     * Null until onCreate runs initDownloadManager; every use goes through ?., so before that
     * calls do nothing and lookup callbacks never fire.
     */
    private var downloadManager: Fetch? = null

    private var interstitialAd: InterstitialAd? = null

    // Items whose download was started from sharePost; shared once all downloads finish
    val pendingDownloads: ArrayList<StoryItem?> = ArrayList()
    /**
     * Holds the shouldShare of the latest sharePost that had to download; one flag serves the
     * whole pending list, and later calls overwrite it.
     */
    private var pendingRepost = false

    var database: StorySaverDatabase? = null
        private set

    var preferenceStore: PreferenceStore? = null
        private set

    override fun onAdded(download: Download) {
    }

    override fun onProgress(download: Download, etaInMilliseconds: Long, downloadedBytesPerSecond: Long) {
    }

    /**
     * If showing the snackbar on the nav host view throws, the catch still reports on the request
     * view; each failed download reports separately.
     */
    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        try {
            Snackbar.make(
                findViewById(R.id.nav_host_fragment),
                "Download error: " + error.name,
                Snackbar.LENGTH_SHORT
            ).show()
            downloadRequestView?.run {
                Snackbar.make(this, "Download error: " + error.name, Snackbar.LENGTH_SHORT)
                    .show()
            }
        } catch (exception: Exception) {
            downloadRequestView?.run {
                Snackbar.make(this, "Download error: " + error.name, Snackbar.LENGTH_SHORT)
                    .show()
            }
        }
        // After this, later messages only go to the nav host view until downloadFile sets a new
        // view.
        downloadRequestView = null
    }

    override fun onDownloadBlockUpdated(
        download: Download,
        downloadBlock: DownloadBlock,
        totalBlocks: Int
    ) {
    }

    override fun onStarted(
        download: Download,
        downloadBlocks: List<DownloadBlock>,
        totalBlocks: Int
    ) {
    }

    override fun onQueued(download: Download, networkType: Boolean) {
    }

    override fun onPaused(download: Download) {
    }

    override fun onResumed(download: Download) {
    }

    override fun onCancelled(download: Download) {
    }

    override fun onRemoved(download: Download) {
    }

    override fun onDeleted(download: Download) {
    }

    /**
     * Fetch answers the status query through the callback. Example: thumbnail plus two sidecar
     * children enqueued; the first two completions still see active downloads, and only the last
     * sees an empty list and reports. The query covers every group of this Fetch instance, not
     * just one batch.
     */
    override fun onCompleted(download: Download) {
        downloadManager?.getDownloadsWithStatus(
            listOf(
                Status.ADDED,
                Status.QUEUED,
                Status.DOWNLOADING,
                Status.PAUSED
            )
        ) {
            // batchRunning stops a second completion that also sees an empty list from reporting
            // the batch twice.
            if (it.isEmpty() && batchRunning) {
                batchRunning = false
                try {
                    Snackbar.make(
                        findViewById(R.id.nav_host_fragment),
                        "Download completed",
                        Snackbar.LENGTH_LONG
                    ).show()
                    downloadRequestView?.run {
                        Snackbar.make(
                            this,
                            "Download completed",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } catch (exception: Exception) {
                    downloadRequestView?.run {
                        Snackbar.make(
                            this,
                            "Download completed",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
                downloadRequestView = null
                // Only the first pending item is shared, using pendingRepost; then the whole list
                // is cleared.
                if (pendingDownloads.size > 0) {
                    sharePost(pendingDownloads[0], pendingRepost)
                    pendingDownloads.clear()
                }
            }
        }
    }

    /**
     * The ads initialization result is ignored; the interstitial is loaded in onCreate regardless.
     */
    private object AdsInitListener : OnInitializationCompleteListener {
        override fun onInitializationComplete(status: InitializationStatus?) {}
    }

    /**
     * Order matters: the database and download manager must exist before any subclass calls
     * downloadFile, sharePost or the lookups.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferenceStore = EncryptedPreferences(this)

        val build = Room.databaseBuilder(
            this,
            StorySaverDatabase::class.java, "story-saver-db"
        ).build()
        database = build

        initDownloadManager()

        MobileAds.initialize(this, AdsInitListener)

        this.interstitialAd = InterstitialAd(
            this
        ).apply {
            adUnitId = getString(R.string.admob_addunit_id)
            loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Enqueue hands back each request paired with its Error; this logs the target file path and
     * the error name.
     */
    private object DownloadLogger : Func<List<Pair<Request, Error>>> {
        override fun call(it: List<Pair<Request, Error>>) {
            it.forEach { download ->
                Log.d("Downloads", download.first.file + " - " + download.second?.name)
            }
        }
    }

    /**
     * Runs up to 3 downloads at once over OkHttp; the namespace keeps this manager's download
     * records apart from other namespaces.
     */
    private fun initDownloadManager() {
        val okhttp = OkHttpClient.Builder().build()

        val downloadConfiguration = FetchConfiguration.Builder(this)
            .setDownloadConcurrentLimit(3)
            .setNamespace("InstaStorySaver")
            .setHttpDownloader(OkHttpDownloader(okhttp))
            .build()

        downloadManager = Fetch
            .getInstance(downloadConfiguration)

        downloadManager?.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The download manager outlives this screen, so it stops reporting to it.
        downloadManager?.removeListener(this)
    }

    /**
     * For a GraphSidecar the URL comes from the child at childIndex, so the index must lie within
     * children. Only group 0 is searched, so thumbnails never match. Videos go to shareMedia, a
     * sidecar being shared to Instagram sends just that child, a sidecar otherwise sends every
     * stored download of the post, and anything else goes to shareImage. With no match the item is
     * downloaded and shared later from onCompleted.
     */
    fun sharePost(item: StoryItem?, shouldShare: Boolean = false, childIndex: Int = 0, view: View? = null) {
        var url: String? = item?.mediaUrl
        if (item?.storyType == "GraphSidecar") {
            url = item?.children?.get(childIndex)?.mediaUrl
        }

        findDownloadByUrl(url) { exist, download ->
            if (exist) {
                if (item?.storyType == "GraphVideo" || item?.storyType == "GraphStoryVideo") {
                    shareMedia(download?.fileUri, shouldShare, item.caption)
                } else if (item?.storyType == "GraphSidecar" && shouldShare) {
                    shareMedia(download?.fileUri, shouldShare, item?.caption)
                } else if (item?.storyType == "GraphSidecar") {
                    // Room does not allow queries on the main thread, so the post's stored
                    // downloads are read in a coroutine.
                    GlobalScope.launch {
                        shareDownloads(database?.postDao()?.getPostByItemId(item.id)?.downloads, shouldShare, item.caption)
                    }
                } else {
                    shareImage(download?.fileUri, shouldShare, item?.caption)
                }
            } else {
                pendingRepost = shouldShare
                downloadFile(item, shouldAdd = true, view)
            }
        }
    }

    fun shareImage(uri: Uri?, shouldShare: Boolean, text: String?) {
        val myUri = FileProvider.getUriForFile(
            this,
            "$packageName.provider",
            File(uri?.path)
        )
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        text?.run {
            share.putExtra(Intent.EXTRA_TEXT, this)
        }
        share.putExtra(Intent.EXTRA_STREAM, myUri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (shouldShare) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Builds one content URI per stored sourcePath and sends them together as ACTION_SEND_MULTIPLE
     * with a wildcard type; listItems must not be null.
     */
    fun shareDownloads(listItems: List<DownloadEntity>?, shouldShare: Boolean, text: String?) {
        val uris = ArrayList<Uri>()
        listItems!!.forEach {
            val itemUri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                File(it.sourcePath)
            )
            uris.add(itemUri)
        }
        val share = Intent()
        share.action = Intent.ACTION_SEND_MULTIPLE
        share.type = "*/*"
        text?.run {
            share.putExtra(Intent.EXTRA_TEXT, this)
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (shouldShare) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Same as shareImage, except that the MIME type comes from the content resolver for the
     * FileProvider URI, which FileProvider derives from the file extension, so videos get a video
     * type.
     */
    fun shareMedia(uri: Uri?, shouldShare: Boolean, text: String?) {
        val myUri = FileProvider.getUriForFile(
            this,
            "$packageName.provider",
            File(uri?.path)
        )
        val share = Intent(Intent.ACTION_SEND)
        share.type = contentResolver.getType(myUri)
        text?.run {
            share.putExtra(Intent.EXTRA_TEXT, this)
        }
        share.putExtra(Intent.EXTRA_STREAM, myUri)
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (shouldShare) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * Every request is written to the app's external Downloads dir under instasaver, named after
     * the last path segment of its URL. The database rows are written after the requests are
     * enqueued, so onCompleted can run before they exist.
     */
    fun downloadFile(singleItem: StoryItem?, shouldAdd: Boolean = false, view: View? = null) {
        downloadRequestView = view
        batchRunning = true
        val guid = UUID.randomUUID()
        if (shouldAdd) {
            // Only sharePost passes shouldAdd, so plain downloads are never shared automatically.
            pendingDownloads.add(singleItem)
        }
        val requests: MutableList<Request> = mutableListOf()
        val downloadEntities : MutableList<DownloadEntity> = mutableListOf()

        // Throws if thumbnailUrl is null or not a valid URL, before anything is queued or stored.
        val thumbSourceUrl = URL(singleItem?.thumbnailUrl)
        val thumbFileName =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/thumb_" + FilenameUtils.getName(
                thumbSourceUrl.path
            )
        // The thumbnail goes in group 1 with HIGH priority; group 1 is outside what
        // findDownloadByUrl and checkUrlExists search.
        val thumbRequest = Request(
            singleItem?.thumbnailUrl!!,
            thumbFileName
        ).apply {
            priority = Priority.HIGH
            networkType = NetworkType.ALL
            groupId = 1
        }
        requests.add(thumbRequest)

        // The post keeps both the thumbnail URL and its local path, plus the thumbnail request id,
        // so the download can be linked back to the post.
        val post = PostEntity(
            singleItem.userPk,
            singleItem.owner,
            singleItem.fullName,
            singleItem.profilePicUrl,
            singleItem.id,
            singleItem.thumbnailUrl,
            thumbFileName,
            thumbRequest.id,
            singleItem.caption,
            singleItem.storyType
        )

        // A sidecar gets one request per child; the extras come from the child, while the tag
        // carries the parent id, so all of a post's media share one tag.
        if (singleItem.storyType == "GraphSidecar") {
            singleItem.children!!.forEachIndexed { index, child ->
                val url = URL(child?.mediaUrl)
                val fileName = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/" + FilenameUtils.getName(url.path)
                val request = Request(
                    child?.mediaUrl!!,
                    fileName
                ).apply {
                    priority = Priority.NORMAL
                    networkType = NetworkType.ALL
                    extras = (
                        buildRequestExtras(
                            singleItem.children?.get(
                                index
                            )
                        )
                    )
                    groupId = 0
                    tag = singleItem.id
                }
                requests.add(request)
                // postId 0 is a placeholder until the coroutine below inserts the post and gets
                // its row id.
                val downloadEntity = DownloadEntity(
                    postId = 0,
                    sourceUrl = child?.mediaUrl,
                    sourcePath = fileName,
                    type = child?.storyType,
                    fetchRequestId = request.id
                )
                downloadEntities.add(downloadEntity)
            }
        } else {
            val url = URL(singleItem.mediaUrl)
            val fileName = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/" + FilenameUtils.getName(url.path)
            val request = Request(
                singleItem.mediaUrl!!,
                fileName
            ).apply {
                priority = Priority.NORMAL
                networkType = NetworkType.ALL
                extras = buildRequestExtras(singleItem)
                groupId = 0
                tag = singleItem.id
            }
            requests.add(request)
            val downloadEntity = DownloadEntity(
                postId = 0,
                sourceUrl = singleItem.mediaUrl,
                sourcePath = fileName,
                type = singleItem.storyType,
                fetchRequestId = request.id
            )
            downloadEntities.add(downloadEntity)
        }

        // The same guid goes onto every request of this call, thumbnail included; toMutableExtras
        // copies the existing extras before the guid is added.
        requests.forEachIndexed { _, requestInfo ->
            requestInfo.extras = requestInfo.extras.toMutableExtras().apply {
                this.putString("guid", guid.toString())
            }
        }
        // Requests that fail to enqueue are only logged by DownloadLogger; the started snackbar is
        // shown either way.
        downloadManager?.enqueue(requests, DownloadLogger)
        view?.run {
            Snackbar.make(
                this,
                "Download started",
                Snackbar.LENGTH_LONG
            ).show()
        } ?: Snackbar.make(
            findViewById(R.id.nav_host_fragment),
            "Download started",
            Snackbar.LENGTH_LONG
        ).show()

        // insertPost returns the new row id, which each download row gets before insertDownloads,
        // linking them to the post. With no database, nothing is stored.
        GlobalScope.launch {
            val postId = database?.postDao()?.insertPost(post)

            downloadEntities.forEach { it ->
                it.postId = postId
            }
            database?.postDao()?.insertDownloads(downloadEntities)
        }
    }

    /**
     * Scans all group 0 downloads; if several match the URL, the last one wins. The callback gets
     * false and null when nothing matches.
     */
    fun findDownloadByUrl(url: String?, exist: (Boolean, Download?) -> Unit) {
        downloadManager?.getDownloadsInGroup(0, object : Func<List<Download>> {
            override fun call(it: List<Download>) {
                var result = false
                var download: Download? = null
                it.forEach { singleDownload ->
                    if (singleDownload.url == url) {
                        result = true
                        download = singleDownload
                    }
                }
                exist(result, download)
            }
        })
    }

    /**
     * Same group 0 scan as findDownloadByUrl, reporting only whether any download has this URL.
     */
    fun checkUrlExists(url: String?, exist: (Boolean) -> Unit) {
        downloadManager?.getDownloadsInGroup(0, object : Func<List<Download>> {
            override fun call(it: List<Download>) {
                var result = false
                it.forEach { download ->
                    if (download.url == url) {
                        result = true
                    }
                }
                exist(result)
            }
        })
    }

    /**
     * Each call replaces the ad listener. On close the next ad is loaded and the caller is told;
     * if no ad is loaded yet, the caller is told at once and nothing is shown.
     */
    fun showInterstitialAd(listener: AdCloseListener) {
        this.interstitialAd?.adListener = (object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                interstitialAd?.loadAd(
                    AdRequest.Builder().build()
                )
                listener.onAdClosed()
            }
        })

        if (this.interstitialAd?.isLoaded!!) {
            this.interstitialAd?.show()
        } else {
            listener.onAdClosed()
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }

    /**
     * Copies each non-null field of the item under a fixed key; the thumbnail URL goes under
     * thumbnailPath, the owner under username and the id under pk. A null item gives empty extras.
     */
    private fun buildRequestExtras(item: StoryItem?): Extras {
        val extras = MutableExtras()
        item?.thumbnailUrl?.let {
            extras.putString("thumbnailPath", it)
        }
        item?.storyType?.let {
            extras.putString("storyType", it)
        }
        item?.userPk?.let {
            extras.putString("userPk", it)
        }
        item?.owner?.let {
            extras.putString("username", it)
        }
        item?.fullName?.let {
            extras.putString("full_name", it)
        }
        item?.id?.let {
            extras.putString("pk", it)
        }
        return extras
    }
}
