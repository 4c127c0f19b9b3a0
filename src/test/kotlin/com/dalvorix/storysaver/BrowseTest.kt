/*
 * Robolectric tests that sign in and drive the main activity through search, the account detail
 * pages, the highlight screen and the post viewer, asserting on visible views and on the intents
 * the app starts. Network answers arrive asynchronously, so helpers poll with waitUntil until a
 * view or adapter reaches the expected state. settle is used after that to show that nothing
 * further happens. Fragments are reached through the nav host's child manager or, for the viewer,
 * by tag in the owning fragment manager.
 */
package com.dalvorix.storysaver

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.TestSupport.signIn
import com.dalvorix.storysaver.TestSupport.text
import com.dalvorix.storysaver.TestSupport.waitUntil
import com.dalvorix.storysaver.fragments.*
import com.dalvorix.storysaver.model.LoginSession
import com.dalvorix.storysaver.model.StoryMeta
import com.ferfalk.simplesearchview.SimpleSearchView
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5-8 and 14: search, account detail, highlight, post viewer, interstitial. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * Treats the last fragment added to the nav host's child manager as the screen on display.
     */
    private fun current(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /**
     * The id of the navigation destination now shown, or null; it is compared with destination ids
     * from R.id.
     */
    private fun destination(main: MainActivity) = Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id

    /**
     * requireView throws when the fragment has no view yet, which is why callers first wait for
     * view != null.
     */
    private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

    /** Lets the app run a while, for work that must NOT happen. */
    private fun settle() {
        // Runs queued main-looper tasks every 20 ms for 1.5 s of real time, so results posted from
        // background threads are handled before a "nothing changed" assertion.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun search(main: MainActivity, text: String): RecyclerView {
        // Opens the search screen only when it is not already shown, so repeated searches reuse
        // one fragment and one list.
        if (destination(main) != R.id.searchFragment) {
            main.findViewById<View>(R.id.img_main_tool_search).performClick()
            waitUntil("the search screen") { destination(main) == R.id.searchFragment && current(main).view != null }
        }
        // Setting the text starts the screen's query handling. The returned RecyclerView is the
        // same object across calls.
        current(main).find<SimpleSearchView>(R.id.searchView).setText(text)
        return current(main).find(R.id.searchListRecyclerView)
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Scrolling first gets the row laid out; findViewHolderForAdapterPosition returns null for
        // rows that are not bound.
        list.scrollToPosition(position)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun openAccount(main: MainActivity, name: String): UserDetailFragment {
        val results = search(main, name)
        // Waits until the first row's username equals the query, so a row left over from an
        // earlier search is never clicked.
        waitUntil("results for $name") { results.findViewHolderForAdapterPosition(0)?.let { text(it.itemView, R.id.txt_username) } == name }
        row(results, 0).performClick()
        waitUntil("the detail") { destination(main) == R.id.userDetailFragment && current(main).view != null }
        return current(main) as UserDetailFragment
    }

    /**
     * The reified T lets the wait match the page's class. Selecting the page makes the pager
     * create its fragment, which gets a view shortly after.
     */
    private inline fun <reified T : Fragment> UserDetailFragment.page(index: Int): T {
        find<ViewPager>(R.id.detail_pager).currentItem = index
        waitUntil("page $index") { childFragmentManager.fragments.any { it is T && it.view != null } }
        return childFragmentManager.fragments.first { it is T } as T
    }

    /**
     * The adapter is set only once data arrives, so item counts read after this wait are the
     * loaded ones.
     */
    private fun grid(page: Fragment): RecyclerView = page.find<RecyclerView>(R.id.userStoryItemsRecyclerView).also {
        waitUntil("the grid") { it.adapter != null }
    }

    private fun viewer(fm: FragmentManager): PostViewFragment {
        // The viewer is found by tag in the given manager; later steps also read its dialog
        // window.
        waitUntil("the post viewer") { (fm.findFragmentByTag("PostViewFragment") as? PostViewFragment)?.view != null }
        return fm.findFragmentByTag("PostViewFragment") as PostViewFragment
    }

    /**
     * Lists the media views that are visible. A single id shows which kind of post the viewer
     * chose: image, video or sidecar pager.
     */
    private fun shown(page: Fragment) =
        listOf(R.id.img_post, R.id.playerView, R.id.viewpager).filter { page.find<View>(it).visibility == View.VISIBLE }

    /**
     * Collects every TextView's text in a view tree depth-first, to find status messages in window
     * decor views.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> listOf()
    }

    private fun started(main: MainActivity): Intent {
        var intent: Intent? = null
        // nextStartedActivity hands each recorded intent out once, so each call of started returns
        // a later start than the one before.
        waitUntil("an activity to start") { intent = shadowOf(main).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun searchFromTheMainScreenOpensTheDetailOfAnAccountTheUserMaySee() {
        val detail = openAccount(signIn("alice"), "carol")   // private, followed by alice
        // The detail's argument is the account picked in search, checked by its label.
        assertEquals("carol", (detail.requireArguments().getSerializable("user") as StoryMeta).label)
        assertEquals("Carol Chen", detail.find<TextView>(R.id.detail_fullname).text)
    }

    @Test
    fun aNewQueryReplacesTheSearchStillRunningAndAShortOneEmptiesTheList() {
        val main = signIn("alice")
        val results = search(main, "dave")
        // Counts whole-list refreshes: notifyDataSetChanged reaches onChanged, while range
        // notifications do not.
        var shown = 0
        results.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { shown++ }
        })
        search(main, "bob")                     // before the search for dave could answer
        waitUntil("results") { shown > 0 }
        settle()
        // Exactly one refresh, even after settling, so the replaced query never reached the list.
        assertEquals(1, shown)
        assertEquals("bob", text(row(results, 0), R.id.txt_username))
        // A two-character query empties the list at once, and no late answer fills it again.
        search(main, "bo")
        assertEquals(0, results.adapter!!.itemCount)
        settle()
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test
    fun privateAccountNotFollowedOpensTheServiceAppThenItsWebPage() {
        val main = signIn("erin")               // erin doesn't follow carol
        val results = search(main, "carol")
        waitUntil("results") { results.adapter!!.itemCount == 1 }
        row(results, 0).performClick()
        val app = started(main)                 // Robolectric starts it though no such app is installed
        assertEquals(Intent.ACTION_VIEW, app.action)
        assertEquals("com.instagram.android", app.`package`)
        assertEquals(Uri.parse("http://instagram.com/_u/carol"), app.data)
        // The app stays on the search screen; no detail was opened for this account.
        assertEquals(R.id.searchFragment, destination(main))

        // No app of the service: only a browser answers, for the web address.
        shadowOf(main.application).checkActivities(true)
        // With checkActivities on, only intents that resolve get started. The app intent does not
        // resolve here, so this web intent is the one that must be started.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/carol"))
        shadowOf(main.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" }
        })
        row(results, 0).performClick()
        val page = started(main)
        // The fallback names no package, so any browser that resolves it may handle it.
        assertNull(page.`package`)
        assertEquals(web.data, page.data)
        // Turned off again so later starts in this test are recorded without needing to resolve.
        shadowOf(main.application).checkActivities(false)

        openAccount(main, "bob")                // public, not followed: the detail
    }

    @Test
    fun accountDetailShowsStoriesHighlightsPostsAndIgtv() {
        val main = signIn("alice")
        val detail = openAccount(main, "bob")
        assertEquals("Bob Baker", detail.find<TextView>(R.id.detail_fullname).text)

        val stories = detail.page<PagerStoryFragment>(0)
        val storyGrid = grid(stories)
        assertEquals(3, storyGrid.adapter!!.itemCount)   // images first, then the video
        // icon_video is hidden on the first image row and shown on the third row, the video.
        assertEquals(View.GONE, row(storyGrid, 0).findViewById<View>(R.id.icon_video).visibility)
        assertEquals(View.VISIBLE, row(storyGrid, 2).findViewById<View>(R.id.icon_video).visibility)
        val highlights = stories.find<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitUntil("highlights") { highlights.adapter != null }
        assertEquals(View.VISIBLE, highlights.visibility)
        // The highlights appear in order, with titles numbered from 1.
        assertEquals(listOf("bob highlight 1", "bob highlight 2"),
            (0..1).map { row(highlights, it).findViewById<TextView>(R.id.txt_title).text.toString() })

        // The first page of posts and the first page of IGTV each hold 12 items.
        assertEquals(12, grid(detail.page<PagerPostFragment>(1)).adapter!!.itemCount)
        assertEquals(12, grid(detail.page<PagerIgtvFragment>(2)).adapter!!.itemCount)
    }

    @Test
    fun gridsLoadTheNextPageAtTheBottomAndStopAtTheEnd() {
        val main = signIn("alice")
        val detail = openAccount(main, "bob")
        for ((index, total) in listOf(1 to 15, 2 to 14)) {   // posts, IGTV videos
            val list = grid(if (index == 1) detail.page<PagerPostFragment>(1) else detail.page<PagerIgtvFragment>(2))
            assertEquals(12, list.adapter!!.itemCount)
            // Changing row 11 and then measuring and laying out re-binds the last row, so the
            // bottom-reached path runs again.
            repeat(2) {                         // the end reached twice before the page arrives
                list.adapter!!.notifyItemChanged(11, "again")
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
            }
            // The totals equal exactly one added page (15 posts, 14 IGTV videos), so the two
            // bottom hits caused a single load.
            waitUntil("the next page") { list.adapter!!.itemCount == total }
            // Binding the new last row reaches the end again, and settling then shows that no
            // further page arrives.
            row(list, 0); row(list, total - 1)
            settle()
            assertEquals(total, list.adapter!!.itemCount)
        }
        // a video tapped, then the account left before it is fetched: no crash, which ends the app on a device
        var crash: Throwable? = null
        // Exceptions on background threads go to the default handler. Capturing them here turns a
        // crash into a failed assertion, and the handler is restored in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            row(grid(detail.page<PagerIgtvFragment>(2)), 0).performClick()
            main.onBackPressedDispatcher.onBackPressed()
            // Runs the pop right away, so the detail is gone before the tapped video's fetch can
            // answer.
            main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
            settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
        assertEquals(R.id.searchFragment, destination(main))
    }

    @Test
    fun emptyListsShowThePlaceholder() {
        val main = signIn("alice")
        val detail = openAccount(main, "alice")  // no stories, highlights or IGTV; 4 posts
        val stories = detail.page<PagerStoryFragment>(0)
        // Placeholders appear only after the empty answers arrive, so these are waits rather than
        // direct asserts.
        waitUntil("the stories placeholder") { stories.find<View>(R.id.lyt_empty).visibility == View.VISIBLE }
        waitUntil("the highlights row hidden") { stories.find<View>(R.id.userHighlightItemsRecyclerView).visibility == View.GONE }
        val posts = detail.page<PagerPostFragment>(1)
        assertEquals(4, grid(posts).adapter!!.itemCount)
        // With 4 posts, the posts page keeps its placeholder hidden.
        assertEquals(View.GONE, posts.find<View>(R.id.lyt_empty).visibility)
        val igtv = detail.page<PagerIgtvFragment>(2)
        waitUntil("the IGTV placeholder") { igtv.find<View>(R.id.lyt_empty).visibility == View.VISIBLE }
    }

    @Test
    fun highlightScreenShowsTheReelItemsAndOpensThem() {
        val main = signIn("alice")
        val stories = openAccount(main, "bob").page<PagerStoryFragment>(0)
        val highlights = stories.find<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitUntil("highlights") { highlights.adapter?.itemCount == 2 }
        // Pairs each highlight's index with its expected item count: 3 for the first, 2 for the
        // second.
        for ((index, size) in listOf(3, 2).withIndex()) {
            row(highlights, index).performClick()
            val intent = started(main)
            // Robolectric records started intents but does not launch them, so the test builds
            // HighlightActivity from that intent itself.
            val screen = Robolectric.buildActivity(HighlightActivity::class.java, intent).setup().get()
            val page = screen.supportFragmentManager.fragments.first { it is HighlightFragment } as HighlightFragment
            // Compared by id, not by identity, between the intent extra and the fragment's
            // argument.
            assertEquals((intent.getSerializableExtra("highlight") as LoginSession).id,
                (page.requireArguments().getSerializable("highlight") as LoginSession).id)
            assertEquals("bob", (page.requireArguments().getSerializable("user") as StoryMeta).label)
            assertEquals("bob highlight ${index + 1}", page.find<TextView>(R.id.tv_highlight_reel_title).text)
            val items = page.find<RecyclerView>(R.id.userHighlightItemsRecyclerView)
            waitUntil("the reel's items") { items.adapter?.itemCount == size }
            row(items, 1).performClick()                   // item 1 is a video
            // The viewer opens in the highlight screen's own fragment manager, not in the main
            // activity's.
            assertEquals(listOf(R.id.playerView), shown(viewer(screen.supportFragmentManager)))
        }
    }

    @Test
    fun postViewerShowsEachKindAndDownloadsRepostsAndShares() {
        val main = signIn("alice")
        val detail = openAccount(main, "bob")
        val posts = grid(detail.page<PagerPostFragment>(1))
        // open taps a post and waits for the viewer in the detail's child manager; close taps
        // nav_menu and waits until the tag is gone.
        fun open(k: Int) = row(posts, k).performClick().let { viewer(detail.childFragmentManager) }
        fun close(page: PostViewFragment) {
            page.find<View>(R.id.nav_menu).performClick()
            waitUntil("the viewer closed") { detail.childFragmentManager.findFragmentByTag("PostViewFragment") == null }
        }

        close(open(0).also { assertEquals(listOf(R.id.img_post), shown(it)) })
        val video = open(1)
        assertEquals(listOf(R.id.playerView), shown(video))
        // Set up in Glide's callback for the preview, which does arrive under Robolectric.
        waitUntil("the player") { video.find<PlayerView>(R.id.playerView).player != null }
        close(video)

        val sidecar = open(3)
        assertEquals(listOf(R.id.viewpager), shown(sidecar))
        // The counter shows position plus one over the item count: 1/3 at first, 2/3 after moving
        // to item 1.
        assertEquals("1/3", sidecar.find<TextView>(R.id.txt_pager_count).text.toString())
        sidecar.find<ViewPager>(R.id.viewpager).currentItem = 1
        waitUntil("the counter") { sidecar.find<TextView>(R.id.txt_pager_count).text.toString() == "2/3" }

        sidecar.find<View>(R.id.img_tool_download).performClick()
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Downloading first asks for storage permission, which the test grants and then reports
        // back.
        waitUntil("the permission request") { shadowOf(main).lastRequestedPermission != null }
        assertEquals(listOf(permission), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(permission)
        // Draining keeps started() below from returning this leftover intent instead of the share.
        while (shadowOf(main).nextStartedActivity != null) Unit   // the system's permission screen
        // Delivers the grant directly to the viewer's permission-result callback.
        sidecar.onRequestPermissionsResult(100, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // One task at a time: the completion message soon replaces this one.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs at most 500 tasks and stops as soon as the message is on screen, so it is caught
        // before the next message replaces it.
        repeat(500) { if ("Download started" !in texts(sidecar.dialog!!.window!!.decorView)) looper.runOneTask() }
        assertTrue("Download started" in texts(sidecar.dialog!!.window!!.decorView))
        // The completion message may appear in either the activity's window or the dialog's
        // window.
        waitUntil("Download completed") { "Download completed" in texts(main.window.decorView) + texts(sidecar.dialog!!.window!!.decorView) }

        sidecar.find<View>(R.id.nav_share).performClick()
        // Sharing goes through a chooser, and the real share intent is carried in EXTRA_INTENT.
        val share = started(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE to null, share.action to share.`package`)
        // One stream per sidecar item, three in all.
        assertEquals(3, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        close(sidecar)

        open(2).find<View>(R.id.nav_repost).performClick()   // not downloaded yet: downloaded, then reposted
        val repost = started(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Reposting targets the service's app package directly, with a single-item send.
        assertEquals(Intent.ACTION_SEND to "com.instagram.android", repost.action to repost.`package`)
    }

    @Test
    fun interstitialStepContinuesAtOnceWithoutAnAd() {
        val main = signIn("alice")
        val highlights = openAccount(main, "bob").page<PagerStoryFragment>(0)
            .find<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitUntil("highlights") { highlights.adapter != null }
        // The click is expected to start HighlightActivity synchronously, with no looper idling
        // before the check.
        row(highlights, 0).performClick()
        // No idling in between: no ad ever loads, so the listener ran within the click.
        assertEquals(HighlightActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}
