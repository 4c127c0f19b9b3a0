/*
 * Drives the app's download, share and repost paths for posts fetched from the test service and
 * checks their results in four places: the files in the app's download folder, the post and
 * download rows in the database, the Snackbar and toast texts, and the intents the activity
 * starts. Each test signs in first. Downloads and database writes end off the main thread, so
 * every check waits with waitUntil. Main-thread work runs only when a helper idles or steps the
 * main looper. Shares are read by unwrapping the chooser intent the activity started.
 */
package com.dalvorix.storysaver

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.TestSupport.inBackground
import com.dalvorix.storysaver.TestSupport.signIn
import com.dalvorix.storysaver.TestSupport.waitUntil
import com.dalvorix.storysaver.database.PostWithDownloadsEntity
import com.dalvorix.storysaver.fragments.BaseFragment
import com.dalvorix.storysaver.fragments.DownloadedFilesFragment
import com.dalvorix.storysaver.fragments.PostViewFragment
import com.dalvorix.storysaver.fragments.ShowEntryNewFragment
import com.dalvorix.storysaver.model.StoryItem
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    /**
     * A getter, so each use fetches the main looper's shadow again. Its idle, idleFor and
     * runOneTask calls are how queued main-thread work, such as Snackbars and download callbacks,
     * gets to run.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Waits for the Snackbar [text] in the window of [view], letting the Snackbars' animations run. */
    private fun waitForSnackbar(view: View, text: String) =
        waitUntil(text) { looper.idleFor(Duration.ofMillis(100)); snackbars(view).any { it.startsWith(text) } }

    private fun folder(main: MainActivity) = File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "instasaver")

    /**
     * list() gives null while the folder does not exist yet, and that becomes an empty set, so the
     * result can be compared before any download has run.
     */
    private fun files(main: MainActivity) = folder(main).list()?.toSet() ?: emptySet()

    /** Texts of the Snackbars shown in the window of [view]. */
    private fun snackbars(view: View?): List<String> {
        val found = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) found.add((v as TextView).text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Starting from rootView finds a Snackbar anywhere in the window that holds the view,
        // whichever view is passed; a null view gives an empty list.
        view?.let { walk(it.rootView) }
        return found
    }

    /** The post [code] fetched through the app's own client, that of the screen on display. */
    private fun fetchPost(main: MainActivity, code: String): StoryItem {
        // The shown screen must be a BaseFragment or the cast throws. The fetch goes through that
        // screen's cookieStore, so it uses the signed-in session.
        val screen = navHost(main).childFragmentManager.primaryNavigationFragment as BaseFragment
        return inBackground { screen.cookieStore.fetchPost(code) }
    }

    private fun navHost(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!

    private fun openViewer(main: MainActivity, item: StoryItem): View {
        val viewer = PostViewFragment(item)
        viewer.show(main.supportFragmentManager, "PostViewFragment")
        // show() commits its transaction later, so the view exists only after the main thread runs
        // it; waiting keeps requireView from throwing.
        waitUntil("the post viewer") { viewer.view != null }
        return viewer.requireView()
    }

    private fun posts(main: MainActivity): List<PostWithDownloadsEntity> = inBackground {
        val dao = main.database!!.postDao()
        // getAllPosts gives the post rows only, so each is loaded again by uid to get it together
        // with its download rows.
        dao.getAllPosts().map { dao.getPostById(it.uid) }
    }

    private fun downloadRows(main: MainActivity): Int = inBackground {
        // Counts rows with raw SQL rather than a DAO. COUNT(*) always yields exactly one row, so
        // moveToFirst and getInt(0) read it, and use closes the cursor.
        main.database!!.openHelper.readableDatabase.query("SELECT COUNT(*) FROM downloads").use { it.moveToFirst(); it.getInt(0) }
    }

    /** The intent wrapped by the next chooser the activity started. */
    private fun nextShare(main: MainActivity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes what it returns, so each call consumes one start, and two
        // calls in a row read two shares in turn.
        waitUntil("a share") { started = shadowOf(main).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The real ACTION_SEND or ACTION_SEND_MULTIPLE intent travels inside the chooser as its
        // EXTRA_INTENT.
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun stream(share: Intent): String = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()

    /**
     * The URI the app's file provider is expected to hand out for the given file name in the
     * download folder.
     */
    private fun provider(name: String) = "content://com.dalvorix.instasaver.provider/downloads/Download/instasaver/$name"

    private fun openDownloads(main: MainActivity): DownloadedFilesFragment {
        main.findViewById<View>(R.id.nav_downloads).performClick()
        // Idling runs the navigation the click queued, so the destination check sees the new
        // screen.
        looper.idle()
        assertEquals(R.id.downloadStoryDialogFragment, Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id)
        return navHost(main).childFragmentManager.primaryNavigationFragment as DownloadedFilesFragment
    }

    private fun grid(list: DownloadedFilesFragment, count: Int): RecyclerView {
        val grid = list.requireView().findViewById<RecyclerView>(R.id.userListRecyclerView)
        waitUntil("$count saved posts") { grid.adapter!!.itemCount == count }
        // Laying the list out makes the RecyclerView create and bind its child views; without it
        // getChildAt returns null.
        grid.measure(1080, 1920)
        grid.layout(0, 0, 1080, 1920)
        return grid
    }

    /**
     * The grid's order is not asserted, so tests find a post's position by its type through this.
     */
    private fun typeOf(grid: RecyclerView, position: Int) = (grid.adapter as com.dalvorix.storysaver.adapter.DownloadListAdapter).items!![position].type

    @Test
    fun downloadingAnImageAVideoAndAMultiItemPostStoresTheFilesAndLinkedRows() {
        val main = signIn("alice")
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val viewer = openViewer(main, fetchPost(main, "bobp0"))
        viewer.findViewById<View>(R.id.img_tool_download).performClick()
        // Runs queued tasks one at a time, at most 200, until "Download started" shows. The next
        // assertion therefore sees that Snackbar alone, before a completion Snackbar can be
        // posted.
        for (i in 0 until 200) if (!snackbars(viewer).contains("Download started")) looper.runOneTask()
        assertEquals(listOf("Download started"), snackbars(viewer))
        waitForSnackbar(viewer, "Download completed")

        val video = openViewer(main, fetchPost(main, "bobp1"))
        video.findViewById<View>(R.id.img_tool_download).performClick()
        main.downloadFile(fetchPost(main, "bobp3"))
        // Each post gives a thumb_ file plus one file per item. Items of the multi-item post get
        // _0, _1 and _2 by position, each with its own media's extension.
        val expected = setOf("thumb_bobp0.jpg", "bobp0.jpg", "thumb_bobp1.jpg", "bobp1.mp4",
            "thumb_bobp3_0.jpg", "bobp3_0.jpg", "bobp3_1.mp4", "bobp3_2.jpg")
        // 5 rows: one for the image, one for the video and three for the multi-item post. The
        // video download was only started above, so this wait covers it too.
        waitUntil("the files") { files(main) == expected && downloadRows(main) == 5 }
        assertTrue(folder(main).listFiles()!!.all { it.length() > 0 })

        val saved = posts(main).associateBy { it.post.type }
        assertEquals(setOf("GraphImage", "GraphVideo", "GraphSidecar"), saved.keys)
        assertEquals(listOf("bobp3_0.jpg", "bobp3_1.mp4", "bobp3_2.jpg"), saved["GraphSidecar"]!!.downloads.map { File(it.sourcePath!!).name })
        assertEquals(listOf("GraphImage", "GraphVideo", "GraphImage"), saved["GraphSidecar"]!!.downloads.map { it.type })
        for (post in saved.values) {
            // Each download row points to its own post's uid and to a file in the download folder,
            // and each thumbnail sits in that folder too.
            assertTrue(post.downloads.all { it.postId == post.post.uid.toLong() && File(it.sourcePath!!).parentFile == folder(main) })
            assertEquals(folder(main), File(post.post.thumbnailPath!!).parentFile)
            assertEquals("bob", post.post.username)
        }
        assertEquals(listOf("bobp1.mp4"), saved["GraphVideo"]!!.downloads.map { File(it.sourcePath!!).name })
    }

    @Test
    fun aDownloadedPostWarnsOnDownloadAndIsSharedFromItsFile() {
        val main = signIn("alice")
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = fetchPost(main, "bobp0")
        main.downloadFile(image)
        // Two files (the thumbnail and the image) plus one row mean the first download is done.
        waitUntil("the download") { files(main).size == 2 && downloadRows(main) == 1 }

        val viewer = openViewer(main, image)
        viewer.findViewById<View>(R.id.img_tool_download).performClick()
        looper.idle()
        assertEquals(main.getString(R.string.file_already_downloaded_warning), ShadowToast.getTextOfLatestToast())
        viewer.findViewById<View>(R.id.nav_share).performClick()
        val share = nextShare(main)
        // An already-saved post is shared straight from its stored file through the provider URI,
        // with no target package set.
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(provider("bobp0.jpg"), stream(share))
        assertNull(share.`package`)
        viewer.findViewById<View>(R.id.nav_repost).performClick()
        // Repost also goes through a chooser, but its intent names one fixed package.
        assertEquals("com.instagram.android", nextShare(main).`package`)
        assertEquals(1, posts(main).size)
    }

    @Test
    fun sharingAPostNotYetDownloadedDownloadsItThenSharesItOnce() {
        val main = signIn("alice")
        val viewer = openViewer(main, fetchPost(main, "bobp3"))
        // Sharing a post that is not saved yet starts its download first, and the share follows
        // its completion.
        viewer.findViewById<View>(R.id.nav_share).performClick()
        // The rows are written beside the downloads: let them land before the completion is handed on.
        while (main.pendingDownloads.isEmpty()) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // Sleeps without stepping the main looper, so main-thread work stays queued until
        // nextShare starts waiting.
        while (downloadRows(main) < 3) Thread.sleep(10)
        val share = nextShare(main)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(listOf("bobp3_0.jpg", "bobp3_1.mp4", "bobp3_2.jpg").map { provider(it) },
            share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() })
        assertTrue(main.pendingDownloads.isEmpty())
        looper.idle()
        // Idling starts no second chooser, so the completion led to exactly one share.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(1, posts(main).size)
    }

    @Test
    fun aClosedScreenGetsNoReportOfTheDownloadItStarted() {
        val main = signIn("alice")
        val post = fetchPost(main, "bobp0")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().sharePost(post)       // not downloaded: downloaded, then shared
        // Steps the looper until the new activity records a pending download, so destroy comes
        // after the download has begun.
        while (controller.get().pendingDownloads.isEmpty()) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        controller.pause().stop().destroy()
        waitUntil("the download") { files(main).size == 2 }
        val end = System.currentTimeMillis() + 1000
        // One more second of waitUntil passes gives any late report time to reach the destroyed
        // activity.
        waitUntil { System.currentTimeMillis() > end }
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun videosGetANewPlayerWhenTheScreenComesBack() {
        signIn("alice")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Waits for the view's first player, cycles the activity through pause, stop, restart and
        // resume, and then expects a different player object.
        fun comesBack(view: PlayerView) {
            waitUntil("the player") { view.player != null }
            val before = view.player
            controller.pause().stop().restart().resume()
            waitUntil("a new player") { view.player.let { it != null && it !== before } }
        }
        looper.idle()
        val video = fetchPost(main, "bobp1")
        val closed = PostViewFragment(video)     // closed before its preview arrives
        closed.show(main.supportFragmentManager, "closed")
        // Running pending transactions after show and again after dismiss makes the viewer really
        // appear and then go before the next one opens.
        main.supportFragmentManager.executePendingTransactions()
        closed.dismiss()
        main.supportFragmentManager.executePendingTransactions()
        comesBack(openViewer(main, video).findViewById(R.id.playerView))
        (main.supportFragmentManager.findFragmentByTag("PostViewFragment") as PostViewFragment).dismiss()

        main.downloadFile(video)
        waitUntil("the download") { files(main).size == 2 && downloadRows(main) == 1 }
        val list = openDownloads(main)
        grid(list, 1).getChildAt(0).performClick()
        var entry: ShowEntryNewFragment? = null
        waitUntil("the saved post") { entry = list.childFragmentManager.findFragmentByTag("showItem") as ShowEntryNewFragment?; entry?.view != null }
        comesBack(entry!!.requireView().findViewById(R.id.playerView))
    }

    @Test
    fun aDownloadThatFailsReportsTheErrorAndWritesNoFile() {
        val main = signIn("alice")
        val image = fetchPost(main, "bobp0")
        TestSupport.stopService()
        val viewer = openViewer(main, image)
        // The viewer is passed as view, yet the error is awaited in the main screen's window. The
        // last check reads both windows, so a completion shown in either would be seen.
        main.downloadFile(image, view = viewer)
        val screen = main.findViewById<View>(R.id.nav_host_fragment)
        waitForSnackbar(screen, "Download error: ")
        // A failed download leaves no file, not even a thumbnail.
        assertTrue(files(main).isEmpty())
        assertFalse((snackbars(screen) + snackbars(viewer)).contains("Download completed"))
    }

    @Test
    fun downloadsListShowsSavedPostsWithTheirBadgeOrThePlaceholder() {
        val main = signIn("alice")
        main.findViewById<View>(R.id.nav_menu).performClick()
        val menu = main.findViewById<RecyclerView>(R.id.menu_recycler_view)
        menu.measure(800, 1920)
        menu.layout(0, 0, 800, 1920)
        // The drawer list is laid out first so that its second row, Downloads, exists to be
        // clicked.
        menu.getChildAt(1).performClick()
        looper.idle()
        val empty = navHost(main).childFragmentManager.primaryNavigationFragment as DownloadedFilesFragment
        waitUntil("the placeholder") { empty.requireView().findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.requireView().findViewById<View>(R.id.userListRecyclerView).visibility)
        main.onBackPressed()
        looper.idle()

        main.downloadFile(fetchPost(main, "bobp0"))
        main.downloadFile(fetchPost(main, "bobp1"))
        // Four files are two posts, each with a thumbnail; two rows are one per single-item post.
        waitUntil("the downloads") { files(main).size == 4 && downloadRows(main) == 2 }
        val list = openDownloads(main)
        val grid = grid(list, 2)
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.lyt_empty).visibility)
        // Maps each post type to the visibility of its video badge, so the check holds in either
        // grid order.
        val badges = (0..1).associate { typeOf(grid, it) to grid.getChildAt(it).findViewById<View>(R.id.icon_video).visibility }
        assertEquals(mapOf("GraphImage" to View.GONE, "GraphVideo" to View.VISIBLE), badges)

        val video = (0..1).first { typeOf(grid, it) == "GraphVideo" }
        grid.getChildAt(video).performClick()
        var entry: ShowEntryNewFragment? = null
        waitUntil("the saved post") { entry = list.childFragmentManager.findFragmentByTag("showItem") as ShowEntryNewFragment?; entry?.view != null }
        assertEquals("GraphVideo", entry!!.storyGroup!!.post.type)
        assertEquals(View.VISIBLE, entry!!.requireView().findViewById<View>(R.id.playerView).visibility)
    }

    @Test
    fun savedPostShowsItsFilesSharesOpensTheProfileAndDeletes() {
        val main = signIn("alice")
        main.downloadFile(fetchPost(main, "bobp3"))
        main.downloadFile(fetchPost(main, "bobp0"))
        // Six files: a thumbnail plus three items for the multi-item post, and a thumbnail plus
        // the image for the other. Four rows: three items plus the image.
        waitUntil("the downloads") { files(main).size == 6 && downloadRows(main) == 4 }
        val list = openDownloads(main)
        val grid = grid(list, 2)
        grid.getChildAt((0..1).first { typeOf(grid, it) == "GraphSidecar" }).performClick()
        var entry: ShowEntryNewFragment? = null
        waitUntil("the saved post") { entry = list.childFragmentManager.findFragmentByTag("showItem") as ShowEntryNewFragment?; entry?.view != null }
        val view = entry!!.requireView()
        val count = view.findViewById<TextView>(R.id.txt_pager_count)
        assertEquals("1/3", count.text.toString())
        view.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        looper.idle()
        assertEquals("2/3", count.text.toString())

        view.findViewById<View>(R.id.btn_repost).performClick()
        val repost = nextShare(main)
        assertEquals(listOf("video/*", "com.instagram.android", provider("bobp3_1.mp4")), listOf(repost.type, repost.`package`, stream(repost)))
        view.findViewById<View>(R.id.btn_share).performClick()
        val share = nextShare(main)
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "*/*", share.action to share.type)
        assertEquals(3, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        view.findViewById<View>(R.id.btn_open_insta).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, profile.action)
        assertEquals("http://instagram.com/_u/bob", profile.dataString)

        view.findViewById<View>(R.id.btn_delete).performClick()
        // Deleting reloads the list down to the image post and removes the entry fragment.
        waitUntil("the list to reload") { grid.adapter!!.itemCount == 1 && list.childFragmentManager.findFragmentByTag("showItem") == null }
        assertEquals("GraphImage", typeOf(grid, 0))
        assertEquals(setOf("thumb_bobp0.jpg", "bobp0.jpg"), files(main))
        assertEquals(listOf("GraphImage"), posts(main).map { it.post.type })
        assertEquals(1, downloadRows(main))
        var stillKnown = true
        // stillKnown starts true, so a callback that never runs fails the check; the idle below
        // lets the callback be delivered.
        main.checkUrlExists(entry!!.storyGroup!!.downloads[0].sourceUrl) { stillKnown = it }
        looper.idle()
        assertFalse(stillKnown)
    }
}
