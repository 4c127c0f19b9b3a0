package com.dalvorix.storysaver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.gms.ads.h_2
import com.google.android.material.snackbar.Snackbar
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.database.DownloadEntity
import com.dalvorix.storysaver.database.PostEntity
import com.dalvorix.storysaver.database.StorySaverDatabase
import com.dalvorix.storysaver.model.StoryItem
import com.dalvorix.storysaver.preferences.EncryptedPreferences
import com.dalvorix.storysaver.preferences.PreferenceStore
import e.b.a.a
import e.b.a.c_2
import e.b.a.d_2
import e.b.a.e_2
import e.b.a.k
import e.b.a.q
import e.b.a.s
import e.b.b.n
import f.w
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BaseActivity : androidx.fragment.app.c_2(), k {

    interface AdCloseListener {
        fun onAdClosed()
    }

    var downloadRequestView: View? = null

    private var downloadManager: d_2? = null

    private var interstitialAd: h_2? = null

    // Items whose download was started from sharePost; shared once all downloads finish
    val pendingDownloads: ArrayList<StoryItem?> = ArrayList()

    var database: StorySaverDatabase? = null
        private set

    var downloadHelper: PreferenceStore? = null
        private set

    override fun a(download: a) {
    }

    override fun a(download: a, etaInMilliseconds: Long, downloadedBytesPerSecond: Long) {
    }

    override fun a(download: a, error: c_2, throwable: Throwable?) {
        try {
            // The message goes to both the nav host and the requesting view; if showing it on the
            // nav host throws, only the requesting view gets it.
            Snackbar.a(
                findViewById(R.id.nav_host_fragment),
                "Download error: " + error.k(),
                Snackbar.LENGTH_SHORT
            ).j()
            downloadRequestView?.run {
                Snackbar.a(this, "Download error: " + error.k(), Snackbar.LENGTH_SHORT)
                    .j()
            }
        } catch (exception: Exception) {
            downloadRequestView?.run {
                Snackbar.a(this, "Download error: " + error.k(), Snackbar.LENGTH_SHORT)
                    .j()
            }
        }
        // Cleared so later messages do not go to a view from an earlier request.
        downloadRequestView = null
    }

    override fun a(
        download: a,
        downloadBlock: e.b.b.c_2,
        totalBlocks: Int
    ) {
    }

    override fun a(
        download: a,
        downloadBlocks: List<e.b.b.c_2>,
        totalBlocks: Int
    ) {
    }

    override fun a(download: a, networkType: Boolean) {
    }

    override fun b(download: a) {
    }

    override fun c(download: a) {
    }

    override fun d(download: a) {
    }

    override fun e(download: a) {
    }

    override fun f(download: a) {
    }

    /**
     * Runs after each download callback to this method, but acts only when no download is still
     * added, queued, downloading or paused, so the completion message and the share fire once per
     * batch.
     */
    override fun g(download: a) {
        (downloadManager)?.b(
            listOf(
                s.ADDED,
                s.QUEUED,
                s.DOWNLOADING,
                s.PAUSED
            )
        ) {
            if (it.isEmpty()) {
                try {
                    Snackbar.a(
                        findViewById(R.id.nav_host_fragment),
                        "Download completed",
                        Snackbar.LENGTH_LONG
                    ).j()
                    downloadRequestView?.run {
                        Snackbar.a(
                            this,
                            "Download completed",
                            Snackbar.LENGTH_LONG
                        ).j()
                    }
                } catch (exception: Exception) {
                    downloadRequestView?.run {
                        Snackbar.a(
                            this,
                            "Download completed",
                            Snackbar.LENGTH_LONG
                        ).j()
                    }
                }
                // Cleared so later messages do not go to a view from an earlier request.
                downloadRequestView = null
                // Only the first pending item is shared; the list is then cleared, so other items
                // queued in the same batch are not shared.
                if (pendingDownloads.size > 0) {
                    sharePost(pendingDownloads[0])
                    pendingDownloads.clear()
                }
            }
        }
    }

    private object AdsInitListener : com.google.android.gms.ads.r.c_2 {
        override fun a(status: com.google.android.gms.ads.r.b?) {}
    }

    /**
     * The database and preferences are set up before the download listener is registered, since
     * the completion callback reaches the database through sharePost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        downloadHelper = EncryptedPreferences(this)

        val build = androidx.room.i.a(
            this,
            StorySaverDatabase::class.java, "story-saver-db"
        ).a()
        database = build

        initDownloadManager()

        com.google.android.gms.ads.i.a(this, AdsInitListener)

        this.interstitialAd = h_2(
            this
        ).apply {
            a(getString(R.string.admob_addunit_id))
            a(com.google.android.gms.ads.d_2.a().a())
        }
    }

    private object DownloadLogger : n<List<Pair<q, c_2>>> {
        override fun a(it: List<Pair<q, c_2>>) {
            it.forEach { download ->
                Log.d("Downloads", download.first.file + " - " + download.second?.k())
            }
        }
    }

    private fun initDownloadManager() {
        val okhttp = w.a().a()

        val downloadConfiguration = e_2
            .a(this)
            .a(3)
            .a("InstaStorySaver")
            .a(e.b.c.a(okhttp))
            .a()

        downloadManager = d_2
            .a_4
            .a(downloadConfiguration)

        downloadManager?.a(this)
    }

    /**
     * If the media is already downloaded it is shared now; otherwise it is downloaded and queued
     * in pendingDownloads, to be shared once the batch finishes.
     */
    fun sharePost(item: StoryItem?, shouldShare: Boolean = false, childIndex: Int = 0, view: View? = null) {
        var url: String? = item?.thumbUrl
        // For sidecar items the lookup uses the chosen child's URL; childIndex must be within
        // children or get throws.
        if (item?.storyType == "GraphSidecar") {
            url = item?.children?.get(childIndex)?.thumbUrl
        }

        findDownloadByUrl(url) { exist, download ->
            if (exist) {
                if (item?.storyType == "GraphVideo" || item?.storyType == "GraphStoryVideo") {
                    shareMedia(download?.j(), shouldShare, item.date)
                } else if (item?.storyType == "GraphSidecar" && shouldShare) {
                    shareMedia(download?.j(), shouldShare, item?.date)
                } else if (item?.storyType == "GraphSidecar") {
                    GlobalScope.launch {
                        shareDownloads(database?.postDao()?.getPostByItemId(item.id)?.downloads, shouldShare, item.date)
                    }
                } else {
                    shareImage(download?.j(), shouldShare, item?.date)
                }
            } else {
                // shouldAdd is true so the item is shared again once its downloads complete.
                downloadFile(item, shouldAdd = true, view)
            }
        }
    }

    /**
     * The authority must match the FileProvider declared for this package, or getting the content
     * URI fails.
     */
    fun shareImage(uri: Uri?, shouldShare: Boolean, text: String?) {
        val myUri = FileProvider.a(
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
        // Lets the receiving app read the content URI without storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // shouldShare limits the chooser to the Instagram app.
        if (shouldShare) {
            share.setPackage("com.instagram.android")
        }
        startActivity(Intent.createChooser(share, "Share to"))
    }

    /**
     * listItems must not be null; a post with no stored row throws here.
     */
    fun shareDownloads(listItems: List<DownloadEntity>?, shouldShare: Boolean, text: String?) {
        val uris = ArrayList<Uri>()
        listItems!!.forEach {
            val itemUri = FileProvider.a(
                this,
                "$packageName.provider",
                File(it.sourcePath)
            )
            uris.add(itemUri)
        }
        val share = Intent()
        share.action = Intent.ACTION_SEND_MULTIPLE
        share.type = "application/pdf/*|image|video/*"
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

    fun shareMedia(uri: Uri?, shouldShare: Boolean, text: String?) {
        val myUri = FileProvider.a(
            this,
            "$packageName.provider",
            File(uri?.path)
        )
        val share = Intent(Intent.ACTION_SEND)
        share.type = "application/pdf/*|image|video/*"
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

    fun downloadFile(singleItem: StoryItem?, shouldAdd: Boolean = false, view: View? = null) {
        // Kept so completion and error messages can also be shown on the view that started the
        // download.
        downloadRequestView = view
        val guid = UUID.randomUUID()
        if (shouldAdd) {
            pendingDownloads.add(singleItem)
        }
        val requests: MutableList<q> = mutableListOf()
        val downloadEntities : MutableList<DownloadEntity> = mutableListOf()

        // Throws if thumbnailPath is null or not a valid URL, before anything is queued or stored.
        val thumbSourceUrl = URL(singleItem?.thumbnailPath)
        // The "thumb_" prefix keeps the thumbnail file apart from the media files, which are named
        // the same way in the same folder.
        val thumbFileName =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/thumb_" + org.apache.commons.io.a.b(
                thumbSourceUrl.path
            )
        val thumbRequest = q(
            singleItem?.thumbnailPath!!,
            thumbFileName
        ).apply {
            a(e.b.a.o.HIGH)
            a(e.b.a.n.ALL)
            b(1)
        }
        requests.add(thumbRequest)

        val post = PostEntity(
            singleItem.userPk,
            singleItem.username,
            singleItem.fullName,
            singleItem.name,
            singleItem.id,
            singleItem.thumbnailPath,
            thumbFileName,
            thumbRequest.id,
            singleItem.date,
            singleItem.storyType
        )

        // Each child of a sidecar gets its own file, request and DownloadEntity, all tied to the
        // one post.
        if (singleItem.storyType == "GraphSidecar") {
            singleItem.children!!.forEachIndexed { index, child ->
                val url = URL(child?.thumbUrl)
                val fileName = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/" + org.apache.commons.io.a.b(url.path)
                val request = q(
                    child?.thumbUrl!!,
                    fileName
                ).apply {
                    a(e.b.a.o.NORMAL)
                    a(e.b.a.n.ALL)
                    a(
                        buildRequestExtras(
                            singleItem.children?.get(
                                index
                            )
                        )
                    )
                    b(0)
                    a(singleItem.id)
                }
                requests.add(request)
                val downloadEntity = DownloadEntity(
                    postId = 0,
                    url = child?.thumbUrl,
                    sourcePath = fileName,
                    itemType = child?.storyType,
                    downloadId = request.id
                )
                downloadEntities.add(downloadEntity)
            }
        } else {
            val url = URL(singleItem.thumbUrl)
            val fileName = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path + "/instasaver/" + org.apache.commons.io.a.b(url.path)
            val request = q(
                singleItem.thumbUrl!!,
                fileName
            ).apply {
                a(e.b.a.o.NORMAL)
                a(e.b.a.n.ALL)
                a(buildRequestExtras(singleItem))
                b(0)
                a(singleItem.id)
            }
            requests.add(request)
            val downloadEntity = DownloadEntity(
                postId = 0,
                url = singleItem.thumbUrl,
                sourcePath = fileName,
                itemType = singleItem.storyType,
                downloadId = request.id
            )
            downloadEntities.add(downloadEntity)
        }

        // Every request from one call gets the same guid, which groups the thumbnail and media
        // files of one post.
        requests.forEachIndexed { _, requestInfo ->
            requestInfo.extras.u().apply {
                this.a("guid", guid.toString())
            }
        }
        downloadManager?.a(requests, DownloadLogger)
        view?.run {
            Snackbar.a(
                this,
                "Download started",
                Snackbar.LENGTH_LONG
            ).j()
        } ?: Snackbar.a(
            findViewById(R.id.nav_host_fragment),
            "Download started",
            Snackbar.LENGTH_LONG
        ).j()

        // The post is inserted first because its returned id replaces the placeholder postId 0 on
        // every download row before those rows are written.
        GlobalScope.launch {
            val postId = database?.postDao()?.insertPost(post)

            downloadEntities.forEach { it ->
                it.postId = postId
            }
            database?.postDao()?.insertDownloads(downloadEntities)
        }
    }

    /**
     * If several downloads have the same URL, the last one is reported; with no match the callback
     * gets false and null. If downloadManager is null the callback never runs.
     */
    fun findDownloadByUrl(url: String?, exist: (Boolean, a?) -> Unit) {
        downloadManager?.a(0, object : n<List<a>> {
            override fun a(it: List<a>) {
                var result = false
                var download: a? = null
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
     * Reports only whether any download has this URL; the callback never runs if downloadManager
     * is null.
     */
    fun checkUrlExists(url: String?, exist: (Boolean) -> Unit) {
        downloadManager?.a(0, object : n<List<a>> {
            override fun a(it: List<a>) {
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
     * Needs onCreate to have set interstitialAd. The listener is called on close after the next ad
     * is requested, or at once if no ad is loaded, so callers always continue.
     */
    fun showInterstitialAd(listener: AdCloseListener) {
        this.interstitialAd?.a(object : com.google.android.gms.ads.b() {
            override fun a() {
                super.a()
                interstitialAd?.a(
                    com.google.android.gms.ads.d_2.a().a()
                )
                listener.onAdClosed()
            }
        })

        if (this.interstitialAd?.b()!!) {
            this.interstitialAd?.c()
        } else {
            listener.onAdClosed()
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }

    /**
     * Null fields are left out. The keys "full_name" and "pk" differ from the property names, and
     * readers of the extras must use these keys.
     */
    private fun buildRequestExtras(item: StoryItem?): e.b.b.f_2 {
        val extras = e.b.b.s()
        item?.thumbnailPath?.let {
            extras.a("thumbnailPath", it)
        }
        item?.storyType?.let {
            extras.a("storyType", it)
        }
        item?.userPk?.let {
            extras.a("userPk", it)
        }
        item?.username?.let {
            extras.a("username", it)
        }
        item?.fullName?.let {
            extras.a("full_name", it)
        }
        item?.id?.let {
            extras.a("pk", it)
        }
        return extras
    }
}
