/*
 * Restores a saved cookie string into an InstagramApi instance that subclasses reach through
 * cookieStore. onCreate reads the "InstaCookies" value from the host activity's PreferenceStore,
 * and so does any later call to loadCookies. Each hands the whole string and its CSRF token to the
 * API object, then picks out the ds_user_id and sessionid pairs. The fragment also keeps the view
 * it was given and clears its view cache when that view is destroyed.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.preferences.PreferenceStore
import com.dalvorix.storysaver.utils.InstagramApi

open class BaseFragment : Fragment() {
    /**
     * Set only in onViewCreated, so it is null until the first view exists.
     */
    var rootView: View? = null
        private set

    private var viewCache: HashMap<*, *>? = null
    private val cookies = InstagramApi()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.rootView = view
    }
    /**
     * Casts the host activity on every read, so it throws if the fragment is detached or hosted by
     * something other than BaseActivity; the null check covers only the store.
     */
    val preferenceStore: PreferenceStore? get() = (activity as BaseActivity).preferenceStore
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val cookieStorage = preferenceStore?.getString("InstaCookies", "")
        // A missing or empty value skips all setup and leaves the API object untouched.
        if (!cookieStorage.isNullOrEmpty()) {

            val cookiesList = cookieStorage.split(";")

            cookies.setCookieString(cookieStorage)
            cookies.parseCsrfToken(null, cookieStorage)

            // For "ds_user_id=123; sessionid=abc", the pieces "ds_user_id=123" and "
            // sessionid=abc" yield the ids "123" and "abc" after replace and trim.
            cookiesList.forEach { cookie ->
                if (cookie.contains("ds_user_id=")) {
                    val id = cookie.replace("ds_user_id=", "").trim()
                    cookies.setDsUserId(id)
                } else if (cookie.contains("sessionid=")) {
                    val id = cookie.replace("sessionid=", "").trim()
                    cookies.setSessionId(id)
                }
            }
        }
    }

    /**
     * Open so subclasses can clear their own caches too; onDestroyView calls it after super.
     */
    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * Repeats the parsing in onCreate, so callers can refresh the API object after the stored
     * cookies change.
     */
    fun loadCookies(){
        val cookieStorage = preferenceStore?.getString("InstaCookies", "")
        if (!cookieStorage.isNullOrEmpty()) {

            val cookiesList = cookieStorage.split(";")

            cookies.setCookieString(cookieStorage)
            cookies.parseCsrfToken(null, cookieStorage)

            cookiesList.forEach { cookie ->
                if (cookie.contains("ds_user_id=")) {
                    val id = cookie.replace("ds_user_id=", "").trim()
                    cookies.setDsUserId(id)
                } else if (cookie.contains("sessionid=")) {
                    val id = cookie.replace("sessionid=", "").trim()
                    cookies.setSessionId(id)
                }
            }
        }
    }

    /**
     * Always returns the same instance, so values set by loadCookies reach every holder of it.
     */
    val cookieStore: InstagramApi
        get() = cookies
}
