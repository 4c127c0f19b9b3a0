/*
 * Loads the service's sign-in page in a WebView with JavaScript on. After each page finishes, it
 * splits that address's cookie string into name/value pairs. The first time both sessionid and
 * ds_user_id are non-empty, saveSession stores the raw cookie string. On an IO coroutine it then
 * fetches the current account and rewrites the users table so this account is the only default. It
 * also records the new row id and name, and switches to MainActivity on the main thread.
 */
package com.dalvorix.storysaver

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.database.UserEntity
import com.dalvorix.storysaver.utils.InstagramApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the service's sign-in page. Once its cookies hold a session, the cookie and the account
 * are stored and the main screen opens.
 */
class LoginActivity : BaseActivity() {

    /**
     * The same value is both loaded and used as the cookie lookup key, so the cookies read are the
     * ones for the page shown.
     */
    private val loginPage = InstagramApi.endpoint("https://www.instagram.com/accounts/login/")

    // onPageFinished can fire more than once; the session is stored only the first time.
    private var signedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val webView = findViewById<WebView>(R.id.login_webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val cookies = CookieManager.getInstance().getCookie(loginPage) ?: return
                // "name=value; name=value" -> name to value
                val values = cookies.split(";").associate {
                    // A piece without "=" maps to an empty value. For "sessionid=ab=c", the name
                    // is "sessionid" and the value keeps "ab=c" whole. If a name repeats,
                    // associate keeps the last value.
                    it.substringBefore("=").trim() to it.substringAfter("=", "").trim()
                }
                val sessionId = values["sessionid"]
                val dsUserId = values["ds_user_id"]
                if (!signedIn && !sessionId.isNullOrEmpty() && !dsUserId.isNullOrEmpty()) {
                    signedIn = true
                    saveSession(cookies, sessionId, dsUserId)
                }
            }
        }
        webView.loadUrl(loginPage)
    }

    private fun saveSession(cookies: String, sessionId: String, dsUserId: String) {
        preferenceStore?.putString("InstaCookies", cookies)
        GlobalScope.launch(Dispatchers.IO) {
            val account = InstagramApi().apply {
                setSessionId(sessionId)
                setDsUserId(dsUserId)
            }.fetchCurrentUser()
            // Falls back to ds_user_id when the fetched account has no caption. The result is the
            // key used to match stored rows below.
            val userId = account.caption ?: dsUserId

            val userDao = database?.userDao()
            val stored = userDao?.getAllUsers().orEmpty()
            // The same account signing in again replaces its old row.
            stored.filter { it.userId == userId }.forEach { userDao?.deleteUser(it.uid) }
            // The new account becomes the default; every other one stops being it.
            val others = stored.filter { it.userId != userId }
            // The other rows are changed in memory and only take effect once they are written back
            // through insertUsers.
            others.forEach { it.isDefault = false }
            if (others.isNotEmpty()) {
                userDao?.insertUsers(others)
            }
            val uid = userDao?.insertUser(
                UserEntity(
                    userId = userId,
                    username = account.label,
                    fullName = account.subtitle,
                    profilePicture = account.headline,
                    dsUserId = dsUserId,
                    sessionId = sessionId,
                    cookie = cookies,
                    isDefault = true
                )
            )
            // The row id returned by insert is narrowed to Int. Nothing is stored when there is no
            // database or DAO.
            uid?.let { preferenceStore?.putInt("CurrentUserId", it.toInt()) }
            preferenceStore?.putObject("CurrentUserName", account.label)

            // Starting an activity and finishing must run on the main thread. finish() keeps the
            // sign-in screen off the back stack.
            withContext(Dispatchers.Main) {
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }
        }
    }
}
