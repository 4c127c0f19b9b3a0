/*
 * Walks the app through a full sign-in from the splash screen, checks where the splash screen
 * sends the user depending on whether a session cookie is stored, and exercises the encrypted
 * preference store. The first two tests start the test service through TestSupport before building
 * any activity; the third needs only a context and no service. Each test builds its own activities
 * and preference objects.
 */
package com.dalvorix.storysaver

import android.widget.TextView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.TestSupport.next
import com.dalvorix.storysaver.TestSupport.signIn
import com.dalvorix.storysaver.TestSupport.waitUntil
import com.dalvorix.storysaver.preferences.EncryptedPreferences
import com.dalvorix.storysaver.utils.PrefsProvider
import com.dalvorix.storysaver.utils.ViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun signInStoresTheSessionAndTheAccountThenOpensTheMainScreen() {
        val main = signIn("alice")
        // preferenceStore is the activity's own preferences object, the one the sign-in wrote its
        // session through.
        val prefs = main.preferenceStore!!
        // InstaCookies holds the whole cookie string saved at sign-in; both the session cookie and
        // the account id must be in it.
        val cookies = prefs.getString("InstaCookies", null)!!
        assertTrue(cookies.contains("sessionid=") && cookies.contains("ds_user_id=1001"))

        val users = TestSupport.inBackground { main.database!!.userDao().getAllUsers() }
        assertEquals(listOf("alice"), users.map { it.username })
        assertEquals(true, users[0].isDefault)
        // CurrentUserId must equal the database uid of the stored account, so it points at the row
        // and not at a position in the list.
        assertEquals(users[0].uid, prefs.getInt("CurrentUserId", 0))
        assertEquals("alice", prefs.getObject("CurrentUserName", String::class.java, null))

        // The header is filled in after the profile loads, so the test waits for it instead of
        // reading it at once.
        waitUntil("the header") { main.findViewById<TextView>(R.id.tv_main_tool_username).text == "alice" }
        assertEquals("Alice Archer", main.findViewById<TextView>(R.id.tv_main_tool_fullname).text)
    }

    @Test
    fun splashSendsAStoredSessionToTheMainScreenAndNoSessionToSignIn() {
        TestSupport.startService()
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no InstaCookies stored, the splash screen opens the sign-in screen.
        next(first, LoginActivity::class.java)

        // Storing a cookie through a fresh EncryptedPreferences on the same context is enough for
        // the next splash screen to open the main screen.
        EncryptedPreferences(first).putString("InstaCookies", "ds_user_id=1001; sessionid=x")
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        next(again, MainActivity::class.java)
    }

    @Test
    fun encryptedPreferencesKeepValuesEncryptedWithDefaultsAndRemove() {
        // Without setup the activity is never created; it only serves as a context.
        val context = Robolectric.buildActivity(SplashActivity::class.java).get()
        val sharedKey = "YOUR_16_BYTE_KEY"   // the key all installs once shared: its values are still read
        // Writes an old-style value straight into the underlying preferences, bypassing
        // EncryptedPreferences.
        PrefsProvider(context).preferences.edit().putString("old", ViewUtils.encrypt("kept", sharedKey)).commit()
        val prefs = EncryptedPreferences(context)
        prefs.putString("name", "alice")
        prefs.putInt("id", 42)
        prefs.putObject("list", listOf("a", "b"))

        val raw = PrefsProvider(context).preferences.all
        // Checks that no raw value shows a plain name or the number stored as text.
        assertFalse(raw.values.any { it.toString().contains("alice") || it == "42" })
        assertEquals("kept", prefs.getString("old", null))
        // A second instance reads it too, so the key does not live in one object.
        assertEquals("kept", EncryptedPreferences(context).getString("old", null))
        // under this install's own key, not the shared one
        assertNotEquals("alice", ViewUtils.decrypt(raw["name"] as String, sharedKey))
        // The old value is no longer stored under the shared key.
        assertNotEquals("kept", ViewUtils.decrypt(raw["old"] as String, sharedKey))
        assertEquals("alice", prefs.getString("name", null))
        assertEquals(42, prefs.getInt("id", 0))
        // A list stored with putObject reads back as an array of the same elements.
        assertEquals(listOf("a", "b"), prefs.getObject("list", Array<String>::class.java, null)!!.toList())

        // A missing key gives back the default that was passed in.
        assertEquals("none", prefs.getString("missing", "none"))
        assertEquals(7, prefs.getInt("missing", 7))
        prefs.remove("name")
        assertNull(prefs.getString("name", null))
    }
}
