/*
 * Shows a user search screen: text typed into the search view starts a user search on a background
 * coroutine, and the results fill a list whose rows open either an in-app detail screen or the
 * external profile. searchResults is the same list the adapter was built over, so each search
 * clears and refills it in place on the main thread and then notifies the adapter. searchJob holds
 * the single search in flight; a new query, a short query or onDestroy cancels it.
 */
package com.dalvorix.storysaver.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ferfalk.simplesearchview.SimpleSearchView
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.UserListAdapter
import com.dalvorix.storysaver.model.StoryMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : BaseFragment() {
    /**
     * Created in onCreateView over searchResults and null until then.
     */
    var searchAdapter: UserListAdapter? = null
    var searchResults: kotlin.collections.ArrayList<StoryMeta>? = null
    /**
     * The running search coroutine, or null once its results have been applied.
     */
    var searchJob: Job? = null

    // Opens the profile in the Instagram app, falling back to any app that can show the web page
    private fun openInstagramProfile(username: String?) {
        val uri = Uri.parse("http://instagram.com/_u/${username}")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // The first intent is limited to the Instagram package; the fallback below sets no package
        // and uses the plain profile URI, so any app that handles it may open it.
        intent.setPackage("com.instagram.android")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/${username}")
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Opens the search view again every time the fragment resumes.
        view?.findViewById<SimpleSearchView>(ViewIds.searchView)?.showSearch()
    }
    fun hideKeyboard() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity?.getCurrentFocus()
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // If the inherited rootView is already set, it is returned as it is and nothing below
        // runs, so the adapter and listeners are wired only on first inflation.
        rootView?.let {
            return rootView
        }
        val rootView =
            inflater.inflate(R.layout.fragment_search, container, false)
        searchResults = ArrayList<StoryMeta>()
        // The adapter holds this same list, so later clear and addAll calls change what it shows,
        // and each change must be followed by notifyDataSetChanged.
        searchAdapter = UserListAdapter(searchResults!!, object: UserListAdapter.OnUserClickListener {
            override fun onUserClick(position: Int, userMeta: StoryMeta) {
                hideKeyboard()
                // Archived users and unpinned users go to the detail screen, with the StoryMeta in
                // the bundle under "user". Only a pinned, unarchived user opens the external
                // profile: isPinned=true with isArchived=false opens the profile, while
                // isPinned=true with isArchived=true opens the detail screen.
                if(userMeta != null && (userMeta.isArchived || !userMeta.isPinned))
                    findNavController().navigate(R.id.action_searchFragment_to_userDetailFragment,
                        bundleOf("user" to userMeta)
                    )
                else {
                    openInstagramProfile(userMeta?.label)
                }
            }
        })
        val mLayoutManager = LinearLayoutManager(context)
        rootView?.findViewById<RecyclerView>(ViewIds.searchListRecyclerView)?.layoutManager = mLayoutManager
        rootView?.findViewById<RecyclerView>(ViewIds.searchListRecyclerView)?.adapter = searchAdapter

        rootView?.findViewById<SimpleSearchView>(ViewIds.searchView)?.setOnQueryTextListener(object :
            SimpleSearchView.OnQueryTextListener {
            // Submit and clear are reported as handled but do nothing; searches run only on text
            // changes.
            override fun onQueryTextSubmit(newText: String?): Boolean {
                return true
            }
            override fun onQueryTextCleared(): Boolean {
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Only search once the query is longer than two characters
                if(query!!.length > 2) {
                    // Each accepted change cancels the search still running and starts a new job
                    // that runs the search away from the main thread.
                    this@SearchFragment.searchJob?.cancel()
                    searchJob =
                        GlobalScope.launch {
                            // Runs on GlobalScope's default dispatcher, so it is not tied to the
                            // fragment's lifecycle. If cookieStore is null, results is null and
                            // the list is simply emptied.
                            val results = cookieStore?.searchUsers(query)
                            // The list and adapter are touched only on the main thread. A job
                            // cancelled before this switch does not run the block, so results from
                            // an older query cannot overwrite those from a newer one.
                            withContext(Dispatchers.Main) {
                                this@SearchFragment.searchResults?.clear()
                                results?.let {
                                    this@SearchFragment.searchResults?.addAll(it)
                                }
                                this@SearchFragment.searchAdapter?.notifyDataSetChanged()
                                // Cleared once the results are shown, which marks that no search
                                // is in flight.
                                this@SearchFragment.searchJob = null
                            }
                        }
                }
                else {
                    // For example, deleting back to "ab" cancels any running search and empties
                    // the list right away.
                    this@SearchFragment.searchJob?.cancel()
                    searchResults?.clear()
                    this@SearchFragment.searchAdapter?.notifyDataSetChanged()
                }
                return true
            }

        })
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a search that is still running when the fragment goes away.
        searchJob?.cancel()
    }
}
