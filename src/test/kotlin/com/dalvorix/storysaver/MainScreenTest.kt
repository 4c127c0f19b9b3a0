/*
 * Checks the main screen after sign-in. It covers the followed-accounts list, the header and
 * drawer showing the signed-in user, and navigation to the detail, search, timeline and downloads
 * destinations. It also covers the cached list shown when a fetch fails, logout, and the accounts
 * popup that adds, switches and removes accounts. The helpers lay RecyclerViews out at a phone
 * size to read their bound rows. They read the session cookie and the cached list straight from
 * preferenceStore, and move between screens by waiting on the NavController's current destination.
 */
package com.dalvorix.storysaver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.TestSupport.inBackground
import com.dalvorix.storysaver.TestSupport.next
import com.dalvorix.storysaver.TestSupport.signIn
import com.dalvorix.storysaver.TestSupport.text
import com.dalvorix.storysaver.TestSupport.waitUntil
import com.dalvorix.storysaver.model.StoryMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-4: the followed accounts, the drawer and the accounts popup of the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /** The bound rows of [list], laid out as on a phone screen. */
    private fun rows(list: RecyclerView): List<View> {
        // Measures with EXACTLY specs at 1080 by 1920 and lays out, so every row that fits gets
        // bound. Any adapter position left unbound makes the !! below throw, so the lists read
        // here must fit that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // A list with no adapter yields no rows.
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun list(main: Activity) = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
    private fun usernames(main: Activity) = rows(list(main)).map { text(it, R.id.txt_username) }
    private fun header(main: Activity) = text(main.window.decorView, R.id.tv_main_tool_username)
    private fun nav(main: Activity) = Navigation.findNavController(main, R.id.nav_host_fragment)
    /**
     * The session cookie under the "InstaCookies" key; the tests expect null after logout or after
     * removing the last account.
     */
    private fun cookie(main: BaseActivity) = main.preferenceStore!!.getString("InstaCookies", null)
    /**
     * The labels of the list cached under "CurrentUserList", read back as a StoryMeta array; null
     * when nothing is cached.
     */
    private fun cached(main: BaseActivity) =
        main.preferenceStore!!.getObject("CurrentUserList", Array<StoryMeta>::class.java, null)?.map { it.label }

    private fun goTo(main: Activity, destination: Int, click: () -> Unit) {
        click()
        // The click runs first, then the wait, so a destination reached before the click cannot
        // satisfy it.
        waitUntil("destination") { nav(main).currentDestination?.id == destination }
    }

    private fun back(main: MainActivity) = goTo(main, R.id.userListFragment) { main.onBackPressedDispatcher.onBackPressed() }

    /**
     * Returns what TestSupport.pull returns; the tests read isRefreshing on it.
     */
    private fun pull(main: Activity) = TestSupport.pull(main.findViewById(R.id.swiperefresh))

    /** Taps the profile photo and returns the accounts popup it shows. */
    private fun openAccounts(main: Activity): PopupWindow {
        val app = shadowOf(main.application)
        // The popup current before the tap is remembered, so a popup from an earlier open is not
        // taken for the new one; the wait also needs it to be showing.
        val before = app.latestPopupWindow
        main.findViewById<View>(R.id.profile_photo).performClick()
        waitUntil("the accounts popup") { app.latestPopupWindow.let { it !== before && it.isShowing } }
        return app.latestPopupWindow
    }

    /** The popup's accounts: full name to "has the check". */
    private fun accounts(popup: PopupWindow) = rows(popup.contentView.findViewById(R.id.popup_user_list))
        .map { text(it, R.id.tvCategory) to (it.findViewById<View>(R.id.img_check).visibility == View.VISIBLE) }

    private fun started(from: Activity): Intent {
        var intent: Intent? = null
        // Consumes the started intent, so a later call reads the next one.
        waitUntil("an activity to start") { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * A fresh MainActivity taken through create, start and resume. It sees the cookie and the
     * cached list stored earlier, as the tests below rely on.
     */
    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun followedAccountsShowTheHeaderAndNewestStoryFirstOpenDetailSearchAndRefresh() {
        val main = signIn("alice")
        // Three rows means the followed accounts have loaded.
        waitUntil("header and list") { header(main) == "alice" && usernames(main).size == 3 }
        assertEquals("Alice Archer", text(main.window.decorView, R.id.tv_main_tool_fullname))
        assertEquals("Alice Archer", text(main.window.decorView, R.id.txt_drawer_name))
        assertEquals("alice", text(main.window.decorView, R.id.txt_drawer_username))

        val rows = rows(list(main))
        // The rows are ordered by newest story first, not by name.
        assertEquals(listOf("dave", "carol", "bob"), rows.map { text(it, R.id.txt_username) })
        assertEquals(listOf("Dave Diaz", "Carol Chen", "Bob Baker"), rows.map { text(it, R.id.txt_name) })
        assertTrue(rows.all { text(it, R.id.txt_lastupdate).endsWith(" ago") })

        goTo(main, R.id.userDetailFragment) { rows[1].performClick() }
        // The detail destination receives the clicked row's StoryMeta as its "user" argument.
        val user = nav(main).currentBackStackEntry!!.arguments!!.getSerializable("user") as StoryMeta
        assertEquals("carol", user.label)
        back(main)
        goTo(main, R.id.searchFragment) { main.findViewById<View>(R.id.img_main_tool_search).performClick() }
        back(main)

        // Clearing the cache makes the refresh the only source of the list, and the final check
        // shows that the refreshed list is cached again.
        main.preferenceStore!!.remove("CurrentUserList")
        val shown = list(main).adapter
        val swipe = pull(main)
        // The refresh installs a new adapter, so comparing identity shows it has completed.
        waitUntil("the refreshed list") { list(main).adapter !== shown && !swipe.isRefreshing }
        assertEquals(listOf("dave", "carol", "bob"), usernames(main))
        assertEquals(listOf("dave", "carol", "bob"), cached(main))
    }

    @Test
    fun aFailedFetchShowsTheCachedListOfflineOrWithAnExpiredSession() {
        val main = signIn("alice")
        waitUntil("the list") { usernames(main).size == 3 }

        TestSupport.stopService()
        // The finally restarts the service even when an assertion fails, since the expired-session
        // part below needs it running.
        try {
            val offline = launchMain()
            waitUntil("the cached list offline") { usernames(offline) == listOf("dave", "carol", "bob") }
            assertEquals(listOf("dave", "carol", "bob"), cached(offline))
            val swipe = pull(offline)
            // A failed pull stops the spinner and keeps the cached rows.
            waitUntil("the spinner to stop") { !swipe.isRefreshing }
            assertEquals(3, usernames(offline).size)
        } finally {
            TestSupport.startService()
        }

        // The service no longer knows the session: it answers 403.
        main.preferenceStore!!.putString("InstaCookies", "ds_user_id=1001; sessionid=expired")
        val expired = launchMain()
        // A rejected session still falls back to the cached list.
        waitUntil("the cached list") { usernames(expired) == listOf("dave", "carol", "bob") }
    }

    @Test
    fun drawerOpensTimelineAndDownloadsAndLogoutReturnsToTheSplash() {
        val main = signIn("alice")
        waitUntil("header") { header(main) == "alice" }
        val menu = { rows(main.findViewById(R.id.menu_recycler_view)) }
        // The drawer rows are plain TextViews in this order.
        assertEquals(listOf("Timeline", "Downloads", "Logout"), menu().map { (it as TextView).text.toString() })

        goTo(main, R.id.userFeedFragment) { menu()[0].performClick() }
        // Timeline is opened for the signed-in account itself.
        val user = nav(main).currentBackStackEntry!!.arguments!!.getSerializable("user") as StoryMeta
        assertEquals("alice", user.label)
        back(main)
        goTo(main, R.id.downloadStoryDialogFragment) { menu()[1].performClick() }
        back(main)

        menu()[2].performClick()
        // Logout finishes the main activity and clears the stored cookie.
        waitUntil("main to finish") { main.isFinishing }
        assertNull(cookie(main))
        // The splash screen comes next and leads on to the login screen.
        val splash = next(main, SplashActivity::class.java)
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun accountsPopupAddsSwitchesAndRemovesAccounts() {
        val alice = signIn("alice")
        waitUntil("alice's list") { usernames(alice).size == 3 }
        val first = openAccounts(alice)
        // With one account, it is listed with the check mark.
        assertEquals(listOf("Alice Archer" to true), accounts(first))

        first.contentView.findViewById<View>(R.id.txt_add_account).performClick()
        val login = next(alice, LoginActivity::class.java)
        TestSupport.finishSignIn(login, "erin")
        // The new MainActivity is built from the intent the login screen started, as the app would
        // open it after adding an account.
        val controller = Robolectric.buildActivity(MainActivity::class.java, started(login)).setup()
        val erin = controller.get()
        waitUntil("erin's screen") { header(erin) == "erin" && usernames(erin) == listOf("dave") }

        val second = openAccounts(erin)
        assertEquals(listOf("Alice Archer" to false, "Erin Evans" to true), accounts(second))
        // Row 0 is the account not in use, so clicking it switches to that account.
        rows(second.contentView.findViewById(R.id.popup_user_list))[0].performClick()
        // the user leaves the list while the switch fetches the tray (the main looper is not run, so it
        // can't finish before); the list shows the switch on return
        waitUntil("the switch to store alice", runLooper = false) {
            // Reads the user table off the main thread until the switched-to account is stored as
            // the default.
            inBackground { erin.database!!.userDao().getAllUsers() }.any { it.username == "alice" && it.isDefault == true }
        }
        goTo(erin, R.id.searchFragment) { erin.findViewById<View>(R.id.img_main_tool_search).performClick() }
        waitUntil("the switch") { !second.isShowing }
        back(erin)
        assertEquals("alice", header(erin))
        assertEquals("Alice Archer", text(erin.window.decorView, R.id.txt_drawer_name))
        assertEquals(listOf("dave", "carol", "bob"), usernames(erin))
        val stored = inBackground { erin.database!!.userDao().getAllUsers() }
        assertEquals(listOf("alice" to true, "erin" to false), stored.map { it.username to it.isDefault })
        // The preferences cookie follows the switch to the new default account.
        assertEquals(stored[0].cookie, cookie(erin))

        openAccounts(erin).contentView.findViewById<View>(R.id.txt_remove_account).performClick()
        // Removing the current account recreates the activity, so the controller hands out a new
        // instance.
        waitUntil("the activity to be recreated") { controller.get() !== erin }
        val after = controller.get()
        waitUntil("erin's screen again") { header(after) == "erin" && usernames(after) == listOf("dave") }
        val left = inBackground { after.database!!.userDao().getAllUsers() }
        // Only the other account is left, now the default, and its cookie is the one in
        // preferences.
        assertEquals(listOf("erin" to true), left.map { it.username to it.isDefault })
        assertEquals(left[0].cookie, cookie(after))
    }

    @Test
    fun removingTheOnlyAccountReturnsToTheSplash() {
        val main = signIn("alice")
        waitUntil("the list") { usernames(main).size == 3 }
        openAccounts(main).contentView.findViewById<View>(R.id.txt_remove_account).performClick()
        waitUntil("main to finish") { main.isFinishing }
        assertNull(cookie(main))
        // Removing the only account also empties the user table.
        assertEquals(0, inBackground { main.database!!.userDao().getAllUsers() }.size)
        next(main, SplashActivity::class.java)
    }
}
