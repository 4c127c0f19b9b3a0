/*
 * Exercises the Timeline screen, a UserFeedFragment that lists the home feed through a
 * FeedAdapter. It covers cursor paging with a loading or error footer row, retry, pull to refresh,
 * the media each row shows, carousel page state, and the download, repost and share buttons.
 * openFeed signs in, opens Timeline from the drawer and fills the main, feed and list fields that
 * every other helper reads, so each test calls it first. Rows are reached by scrolling and forcing
 * a layout. The expected codes are computed from the accounts the test service defines.
 */
package com.dalvorix.storysaver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.TestSupport.inBackground
import com.dalvorix.storysaver.TestSupport.signIn
import com.dalvorix.storysaver.TestSupport.text
import com.dalvorix.storysaver.TestSupport.waitUntil
import com.dalvorix.storysaver.adapter.FeedAdapter
import com.dalvorix.storysaver.fragments.UserFeedFragment
import com.dalvorix.storysaver.utils.ExpandableTextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import photoservice.standin.StandInService

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    /** alice's home feed as the stand-in orders it: followed accounts' posts, newest first. */
    private val expected = StandInService.ACCOUNTS.first { it.username == "alice" }.let { alice ->
        val followed = StandInService.ACCOUNTS.filter { it.username in alice.follows }
        (0 until followed.maxOf { it.posts }).flatMap { k -> followed.filter { k < it.posts }.map { "${it.username}p$k" } }
    }

    /**
     * Set by openFeed; reading them in a test that has not called it throws.
     */
    private lateinit var main: MainActivity
    private lateinit var feed: UserFeedFragment
    private lateinit var list: RecyclerView
    /**
     * A getter, so it always casts the list's current adapter.
     */
    private val adapter get() = list.adapter as FeedAdapter

    /** Signs alice in and opens Timeline from the drawer; waits for the first page. */
    private fun openFeed() {
        main = signIn("alice")
        waitUntil("the header") { main.findViewById<TextView>(R.id.tv_main_tool_username).text == "alice" }
        // The first drawer row is Timeline; the !! fails if that row has not been laid out yet.
        main.findViewById<RecyclerView>(R.id.menu_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("the feed") { Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id == R.id.userFeedFragment }
        feed = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as UserFeedFragment
        list = feed.requireView().findViewById(R.id.userListRecyclerView)
        // The first page holds 12 posts.
        waitUntil("the first page") { adapter.itemCount == 12 }
    }

    /** Scrolls to [n] and lays the list out (a footer added from a scroll callback can leave a layout pending). */
    private fun scrollTo(n: Int) {
        list.scrollToPosition(n)
        // The condition is already true, so this is a single pass of waitUntil before the forced
        // layout.
        waitUntil { true }
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Measuring at the list's own size with EXACTLY specs, then laying out at its current
        // bounds, applies a pending layout without changing the list's size.
        list.measure(spec(list.width), spec(list.height))
        list.layout(list.left, list.top, list.right, list.bottom)
    }

    private fun row(n: Int): View {
        waitUntil("row $n") { scrollTo(n); list.findViewHolderForAdapterPosition(n) != null }
        return list.findViewHolderForAdapterPosition(n)!!.itemView
    }

    /**
     * getItem!! throws on a footer row, so this is called only when no footer is shown.
     */
    private fun codes() = (0 until adapter.itemCount).map { adapter.getItem(it)!!.shortcode }

    /** Scrolls to the end until [count] posts and no footer are shown. */
    private fun loadTo(count: Int) = waitUntil("$count posts") {
        (adapter.itemCount == count && adapter.getItemViewType(count - 1) == 0).also { if (!it) scrollTo(adapter.itemCount - 1) }
    }

    private fun footerWithError(): View {
        // Scrolling to the end asks for the next page. With the service stopped, that request
        // fails and the footer shows its error layout.
        scrollTo(adapter.itemCount - 1)
        waitUntil("the error footer") { row(adapter.itemCount - 1).findViewById<View>(R.id.loadmore_errorlayout).visibility == View.VISIBLE }
        return row(adapter.itemCount - 1)
    }

    private fun pullToRefresh() {
        val swipe = feed.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        TestSupport.pull(swipe)
        waitUntil("the refresh") { !swipe.isRefreshing }
    }

    private fun grantStorage() {
        // Asserts that the screen asked for exactly the storage write permission. It then grants
        // it and hands the grant to the fragment's callback itself, since no permission dialog
        // answers here.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        feed.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    private fun shared(): Intent {
        var chooser: Intent? = null
        // Started intents that are not choosers are consumed and skipped on the way.
        waitUntil("a share") { chooser = shadowOf(main).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun timelineShowsTheFeedPagesByCursorToTheEndAndRefreshes() {
        openFeed()
        assertEquals("alice", text(feed.requireView(), R.id.tv_main_tool_username))
        assertEquals(expected.take(12), codes())
        val first = row(0)
        assertEquals(listOf("bob", "Post 0 by Bob Baker", "5", "2 hours ago"),
            listOf(R.id.tv_item_feed_username, R.id.expandable_text, R.id.tv_item_feed_like, R.id.tv_item_feed_time).map { text(first, it) })

        // the end of the list shows the loading footer, then the next page replaces it
        scrollTo(11)
        // 13 items: the 12 posts plus the footer appended once the end is reached.
        waitUntil("the footer") { adapter.itemCount == 13 }
        assertEquals(View.VISIBLE, row(12).findViewById<View>(R.id.loadmore_progress).visibility)
        assertEquals(View.GONE, row(12).findViewById<View>(R.id.loadmore_errorlayout).visibility)
        loadTo(24)
        loadTo(31)
        scrollTo(30)
        // With the list scrolled to the last post, it is left for 1.5 seconds to show that no
        // further page or footer appears once the feed has ended.
        Thread.sleep(1500)
        waitUntil { true }
        assertEquals(expected, codes())

        // refresh replaces the list with the first page, and paging starts again
        pullToRefresh()
        // Refresh drops the later pages: only the first 12 remain, and paging resumes from there.
        assertEquals(expected.take(12), codes())
        loadTo(24)
        assertEquals(expected.take(24), codes())
    }

    @Test
    fun aFailedPageShowsRetryThatLoadsTheSamePageAndRefreshClearsTheError() {
        openFeed()
        // Stopping the service makes the next page request fail.
        TestSupport.stopService()
        var footer = footerWithError()
        assertEquals(main.getString(R.string.error_msg_unknown), text(footer, R.id.loadmore_errortxt))
        assertEquals(View.GONE, footer.findViewById<View>(R.id.loadmore_progress).visibility)
        // the stand-in keeps its sessions when started again on its port, so the stored cookie still works
        TestSupport.startService()
        // Retry requests the same page, so the codes carry on from post 12 with no gap or repeat.
        footer.findViewById<View>(R.id.loadmore_retry).performClick()
        loadTo(24)
        assertEquals(expected.take(24), codes())

        // a failure, then pull to refresh: the next footer shows progress, not the old error
        TestSupport.stopService()
        footerWithError()
        TestSupport.startService()
        pullToRefresh()
        assertEquals(expected.take(12), codes())
        scrollTo(11)
        waitUntil("the footer") { adapter.itemCount == 13 }
        footer = row(12)
        // The new footer shows progress, so the refresh cleared the earlier error.
        assertEquals(View.VISIBLE, footer.findViewById<View>(R.id.loadmore_progress).visibility)
        assertEquals(View.GONE, footer.findViewById<View>(R.id.loadmore_errorlayout).visibility)
        loadTo(24)
        assertEquals(expected.take(24), codes())
    }

    @Test
    fun rowsShowTheirMediaAndDownloadRepostShareReachTheActivityWithTheShownPage() {
        openFeed()
        // image, video, carousel
        val image = row(0)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.img_item_feed_media).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.vp_item_feed_media).visibility)
        val video = row(3).findViewById<PlayerView>(R.id.playerView)
        assertEquals(View.VISIBLE, video.visibility)
        val first = video.player as SimpleExoPlayer
        adapter.notifyItemChanged(3, "again")   // the row bound again: a new player, the old one released
        row(3)
        assertTrue(video.player !== first && video.player != null)
        // Releasing an ExoPlayer ends its playback thread, so that thread's end shows the old
        // player was released.
        waitUntil("the old player released") { !first.playbackLooper.thread.isAlive }
        val carousel = row(9)
        assertEquals(View.GONE, carousel.findViewById<View>(R.id.img_item_feed_media).visibility)
        assertEquals("1/3", text(carousel, R.id.tv_item_feed_index))
        // the video on page 2 plays; leaving it for page 3 pauses it
        val pager = carousel.findViewById<ViewPager>(R.id.vp_item_feed_media)
        pager.currentItem = 1
        // Exactly one carousel page shows a PlayerView, the video on page 2; single fails if none
        // or several are visible.
        val playing = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<PlayerView>(R.id.playerView) }
            .single { it.visibility == View.VISIBLE }.player!!
        playing.playWhenReady = true
        pager.currentItem = 2
        assertEquals("3/3", text(carousel, R.id.tv_item_feed_index))
        // Moving to page 3 clears playWhenReady on the video's player.
        assertFalse(playing.playWhenReady)

        val caption = carousel.findViewById<ExpandableTextView>(R.id.expandable_text)
        carousel.findViewById<View>(R.id.expand_collapse).performClick()
        // The expand toggle switches the caption between unlimited lines and 3.
        assertEquals(Int.MAX_VALUE, caption.maxLines)
        carousel.findViewById<View>(R.id.expand_collapse).performClick()
        assertEquals(3, caption.maxLines)

        // download asks for storage first; denied downloads nothing
        val post = adapter.getItem(9)!!
        carousel.findViewById<View>(R.id.img_download).performClick()
        waitUntil { true }
        // Hands the fragment a denial through its result callback, which answers with the
        // permission-denied toast.
        feed.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.permission_denied_warning), ShadowToast.getTextOfLatestToast())
        carousel.findViewById<View>(R.id.img_download).performClick()
        waitUntil { true }
        grantStorage()
        waitUntil("the carousel's files") {
            // Looks the post up by its id and waits until all three item files are written and not
            // empty.
            val rows = inBackground { main.database!!.postDao().getPostByItemId(post.id)?.downloads }
            rows?.size == 3 && rows.all { File(it.sourcePath!!).length() > 0 }
        }

        // repost sends the page shown; share sends all pages
        carousel.findViewById<View>(R.id.img_zf).performClick()
        var send = shared()
        // Repost sends only the page on display. The pager was left on page 3, so the stream is
        // bobp3_2.jpg with type image/jpeg, aimed at one fixed package.
        assertEquals("com.instagram.android" to "image/jpeg", send.`package` to send.type)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/bobp3_2.jpg"))
        carousel.findViewById<View>(R.id.img_share).performClick()
        send = shared()
        assertEquals(null to "*/*", send.`package` to send.type)
        assertEquals(listOf("bobp3_0.jpg", "bobp3_1.mp4", "bobp3_2.jpg"),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })

        // downloaded once, it warns the second time
        carousel.findViewById<View>(R.id.img_download).performClick()
        // The post now has download rows, so this third tap only warns.
        waitUntil("the warning") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.file_already_downloaded_warning) }
    }

    @Test
    fun everyCarouselRowStartsOnItsFirstPageEvenInARecycledRow() {
        openFeed()
        loadTo(31)
        for (n in 0 until 31) {
            val view = row(n)
            // Only carousel rows are checked. The others are just scrolled past, which makes the
            // list recycle holders.
            if (adapter.getItem(n)!!.storyType != "GraphSidecar") continue
            val holder = list.findViewHolderForAdapterPosition(n) as FeedAdapter.ItemViewHolder
            // Each earlier carousel was left on page 3, so a holder recycled from one must be
            // reset to the first page, both in the counter and in slidePosition.
            assertEquals("row $n", "1/3", text(view, R.id.tv_item_feed_index))
            assertEquals("row $n", 0, holder.slidePosition)
            view.findViewById<ViewPager>(R.id.vp_item_feed_media).currentItem = 2
            assertEquals("3/3", text(view, R.id.tv_item_feed_index))
            assertEquals(2, holder.slidePosition)
        }
    }
}
