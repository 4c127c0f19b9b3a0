package com.dalvorix.storysaver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.utils.InstagramApi
import com.squareup.picasso.PicassoProvider
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import photoservice.standin.StandInService

/** Runs the app against the stand-in service, as a user would: from the splash screen on. */
object TestSupport {
    val service = StandInService()
    private var port = 0

    /** Starts the stand-in (again on the same port after [stopService]) and points the app at it. */
    fun startService(): String {
        if (port == 0 || !running) {
            val address = service.start(port)
            port = address.substringAfterLast(':').toInt()
            running = true
        }
        InstagramApi.serviceAddress = service.address
        // FileProvider's roots and the Snackbar queue are static: drop an earlier test's folders and Snackbars.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalvorix.instasaver.com.squareup.picasso")
        return service.address
    }

    private var running = false

    fun stopService() {
        service.stop()
        running = false
    }

    /** Lets the main looper (unless [runLooper] is false) and the app's background work run until [condition] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, runLooper: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (runLooper) shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
            if (runLooper) ShadowLooper.idleMainLooper()
        }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Runs [block] off the main thread, as the app reaches its database. */
    fun <T> inBackground(block: () -> T): T {
        var result: Result<T>? = null
        kotlin.concurrent.thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** A pull on [swipe]: the spinner shows and SwipeRefreshLayout calls its listener. */
    fun pull(swipe: SwipeRefreshLayout): SwipeRefreshLayout {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }

    /** The sign-in form as the WebView would submit it: the cookies the stand-in answers with. */
    fun submitSignIn(username: String, password: String): List<String> {
        val body = FormBody.Builder().add("username", username).add("password", password).build()
        val request = Request.Builder().url("${service.address}/accounts/login/").post(body).build()
        return OkHttpClient().newCall(request).execute().use { it.headers("Set-Cookie") }
    }

    /** Does the WebView's part of a sign-in in a running LoginActivity. */
    fun finishSignIn(login: Activity, username: String, password: String = "$username-pass") {
        val address = InstagramApi.endpoint("https://www.instagram.com/accounts/login/")
        submitSignIn(username, password).forEach { CookieManager.getInstance().setCookie(address, it) }
        val webView = login.findViewById<WebView>(R.id.login_webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, address)
    }

    /** The next activity [from] started, launched and set up. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") {
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        check(intent!!.component!!.className == type.name) { "started ${intent!!.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** From the splash screen through the sign-in to the main screen. */
    fun signIn(username: String): MainActivity {
        startService()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = next(splash, LoginActivity::class.java)
        finishSignIn(login, username)
        return next(login, MainActivity::class.java)
    }
}
