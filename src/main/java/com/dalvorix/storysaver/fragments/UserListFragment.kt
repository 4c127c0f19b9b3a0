/*
 * Lists the followed accounts' story trays for the signed-in account, with a side drawer menu and
 * a popup for switching or removing stored accounts. onCreateView builds the view once: background
 * coroutines fetch the tray list and the current user, then switch to the main thread to fill the
 * list and the header. Every tray list that is built gets a UserListAdapter whose item clicks open
 * the detail screen with the chosen StoryMeta under the "user" key. Switching, removing and
 * logging out rewrite the CurrentUserId, CurrentUserName, InstaCookies and CurrentUserList
 * preferences and the user table, then reload or restart.
 */
package com.dalvorix.storysaver.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.BaseActivity
import com.dalvorix.storysaver.LoginActivity
import com.dalvorix.storysaver.SplashActivity
import com.dalvorix.storysaver.ViewIds
import com.dalvorix.storysaver.adapter.DrawerMenuAdapter
import com.dalvorix.storysaver.adapter.UserListAdapter
import com.dalvorix.storysaver.database.UserEntity
import com.dalvorix.storysaver.popup.CategoryPopup
import com.dalvorix.storysaver.model.StoryMeta
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserListFragment : BaseFragment() {

    /**
     * Filled by fetchCurrentUser and replaced on an account switch; the drawer's timeline entry
     * passes it on as is, so it can be null if tapped before the fetch finishes.
     */
    private var currentUser: StoryMeta? = null

    /**
     * Replaced on each refresh, on the first load and on a switch; it ends up null when no list
     * could be obtained, which leaves the RecyclerView empty.
     */
    var userAdapter: UserListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle; back press closes the whole activity instead of
        // popping the navigation stack.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireActivity().finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning the kept view skips everything below, so listeners, fetches and adapters are
        // set up only when the view is first built.
        if (rootView != null) {
            return rootView
        }

        val root = inflater.inflate(R.layout.fragment_user_list, container, false)
        // Pull-to-refresh: a failed fetch leaves the current adapter in place, but the spinner is
        // still stopped at the end.
        root.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).setOnRefreshListener {
            GlobalScope.launch {
                // runCatching turns a thrown exception into null, and a null cookieStore also
                // yields null, so both count as "no new list".
                val followingList = runCatching { cookieStore?.fetchReelsTray() }.getOrNull()
                // Only a successful result overwrites the cache, so a failed refresh keeps the
                // last good list for the next fallback.
                followingList?.let { preferenceStore?.putObject("CurrentUserList", it) }
                withContext(Dispatchers.Main) {
                    if (followingList != null) {
                        userAdapter = UserListAdapter(followingList) { _, model: StoryMeta ->
                            val bundle = bundleOf("user" to model)
                            findNavController().navigate(
                                R.id.action_userListFragment_to_userDetailFragment,
                                bundle
                            )
                        }
                        root.findViewById<RecyclerView>(ViewIds.userListRecyclerView).adapter =
                            userAdapter
                    }
                    root.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).isRefreshing = false
                }
            }
        }

        root.findViewById<ImageView>(ViewIds.nav_downloads)
            .setOnClickListener {
                findNavController().navigate(R.id.action_userListFragment_to_downloadStoryDialogFragment)
            }
        // The same fetched values fill both the toolbar copy and the drawer copy of the avatar,
        // name and username.
        GlobalScope.launch {
            currentUser = cookieStore?.fetchCurrentUser()
            withContext(Dispatchers.Main) {
                Picasso.get().load(currentUser?.headline)
                    .into(root.findViewById<CircleImageView>(ViewIds.profile_photo))
                Picasso.get().load(currentUser?.headline)
                    .into(root.findViewById<CircleImageView>(ViewIds.profile_image_2))
                root.findViewById<TextView>(ViewIds.tv_main_tool_fullname).text =
                    currentUser?.subtitle
                root.findViewById<TextView>(ViewIds.tv_main_tool_username).text =
                    currentUser?.label
                root.findViewById<TextView>(ViewIds.txt_drawer_name).text =
                    currentUser?.subtitle
                root.findViewById<TextView>(ViewIds.txt_drawer_username).text =
                    currentUser?.label
            }
        }
        val linearLayoutManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(ViewIds.userListRecyclerView).layoutManager =
            linearLayoutManager
        // Read before the fetch starts, so it holds the last successfully stored list; getObject
        // with a null default gives null when nothing is stored.
        val followingList =
            preferenceStore?.getObject("CurrentUserList", Array<StoryMeta>::class.java, null)?.toList()
        GlobalScope.launch {
            val list = runCatching { cookieStore?.fetchReelsTray() }.getOrNull()
            list?.let { preferenceStore?.putObject("CurrentUserList", it) }
            withContext(Dispatchers.Main) {
                // Fall back to the cached list when the fresh one could not be loaded
                userAdapter = list?.let {
                    UserListAdapter(
                        it
                    ) { _, model: StoryMeta ->
                        val bundle = bundleOf("user" to model)
                        findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                    }
                } ?: run {
                    followingList?.let {
                        UserListAdapter(
                            it
                        ) { _, model: StoryMeta ->
                            val bundle = bundleOf("user" to model)
                            findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                        }
                    }
                }
                root.findViewById<RecyclerView>(ViewIds.userListRecyclerView).adapter =
                    userAdapter
            }
        }

        root.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener { openDrawer() }
        // Draws the divider_menu_list drawable between rows of the drawer menu only, not the tray
        // list.
        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val horizontalDivider =
            ContextCompat.getDrawable(context!!, R.drawable.divider_menu_list)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        root.findViewById<RecyclerView>(ViewIds.menu_recycler_view).addItemDecoration(dividerItemDecoration)

        // The positions handled in the click listener below (0 timeline, 1 downloads, 2 logout)
        // follow this order, so reordering entries means changing both.
        val arrayList =
            arrayListOf(
                getString(R.string.drawer_menu_timeline),
                getString(R.string.drawer_menu_downloads),
                getString(R.string.drawer_menu_logout)
            )
        val menuAdapter = DrawerMenuAdapter(arrayList)
        menuAdapter.setItemClickListener(
            AdapterView.OnItemClickListener { _, _, position1, _ ->
                when (position1) {
                    0 -> {
                        val bundle = bundleOf("user" to currentUser)
                        findNavController().navigate(
                            R.id.action_userListFragment_to_userFeedFragment,
                            bundle
                        )
                    }

                    1 -> {
                        findNavController().navigate(R.id.action_userListFragment_to_downloadStoryDialogFragment)
                    }

                    2 -> {
                        // Logout removes only the InstaCookies preference; the user table and
                        // cached tray list are left untouched before restarting at SplashActivity.
                        GlobalScope.launch {
                            preferenceStore?.remove("InstaCookies")
                            withContext(Dispatchers.Main) {
                                startActivity(Intent(context, SplashActivity::class.java))
                                activity?.finish()
                            }
                        }
                    }
                }
                // Runs after every item, so the drawer closes whichever entry was picked.
                view!!.findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(GravityCompat.START)
            }
        )

        val menuLinearLayoutManager = LinearLayoutManager(context)
        val menuRecyclerView = root.findViewById<RecyclerView>(ViewIds.menu_recycler_view)
        menuRecyclerView.layoutManager = menuLinearLayoutManager
        menuRecyclerView.adapter = menuAdapter
        // Loads all stored accounts off the main thread; the isAdded check comes before casting
        // the activity to BaseActivity.
        root.findViewById<CircleImageView>(ViewIds.profile_photo)?.setOnClickListener {
            GlobalScope.launch {
                if (isAdded) {
                    val users = (activity as BaseActivity).database?.userDao()?.getAllUsers()
                    withContext(Dispatchers.Main) {
                        showCategoryMenu(users)
                    }
                }
            }
        }
        root.findViewById<ImageView>(ViewIds.img_main_tool_search)?.setOnClickListener {
            findNavController().navigate(R.id.action_userListFragment_to_searchFragment)
        }

        return root
    }

    private fun openDrawer() {
        view?.findViewById<DrawerLayout>(ViewIds.drawer_layout)?.openDrawer(GravityCompat.START)
    }

    /**
     * Builds the account popup. The callback value 1 opens the login screen; any other value
     * removes the account stored under CurrentUserId and promotes another one.
     */
    private fun showCategoryMenu(users: List<UserEntity>?) {
        val popupMenuWindow =
            CategoryPopup(context, users) { i ->
                if (i == 1){
                    startActivity(Intent(context, LoginActivity::class.java))
                }
                else{
                    GlobalScope.launch {
                        if (isAdded) {
                            // Defaults to 0 when no id is stored, and that 0 is then passed to
                            // deleteUser.
                            val userId = preferenceStore?.getInt("CurrentUserId", 0)
                            (activity as BaseActivity).database?.userDao()?.deleteUser(userId)
                            val userList = (activity as BaseActivity).database?.userDao()?.getAllUsers()
                            // Example: stored uids 3, 5 and 8 with 5 current. After deleting 5,
                            // the first entry returned (say 3) becomes default, its cookie and uid
                            // go into preferences and the list is written back. The activity is
                            // then recreated for account 3.
                            if(!userList.isNullOrEmpty()){
                                userList[0].isDefault = true
                                userList[0].cookie?.let{ preferenceStore?.putString("InstaCookies", it) }
                                preferenceStore?.putInt("CurrentUserId", userList[0].uid)
                                preferenceStore?.putObject("CurrentUserName", userList[0].username)
                                (activity as BaseActivity).database?.userDao()?.insertUsers(userList)
                                // Clearing the cache keeps the recreated screen from falling back
                                // to the removed account's trays if its first fetch fails.
                                preferenceStore?.remove("CurrentUserList")
                                withContext(Dispatchers.Main) {
                                    activity?.recreate()
                                }
                            }
                            else{
                                // No accounts remain, so both the cached list and the cookie are
                                // dropped and the app restarts at SplashActivity.
                                preferenceStore?.remove("CurrentUserList")
                                preferenceStore?.remove("InstaCookies")
                                withContext(Dispatchers.Main) {
                                    startActivity(Intent(context, SplashActivity::class.java))
                                    activity?.finish()
                                }
                            }
                        }
                    }
                }
            }

        // Set the height and width of the popup window
        popupMenuWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Half the screen width; for a 1080-pixel-wide display the popup is 540 pixels wide.
        popupMenuWindow.width = resources.displayMetrics.widthPixels / 2
        popupMenuWindow.isOutsideTouchable = true
        popupMenuWindow.isFocusable = true

        // Show the popup window anchored to the profile photo
        popupMenuWindow.showAsDropDown(view?.findViewById<CircleImageView>(ViewIds.profile_photo))

        // Switch to the selected account
        popupMenuWindow.setMenuListener { _, updatedList, clickedUser ->
            updatedList?.forEach {
                // Compares userId, so the clicked account becomes the default and every other
                // entry in the list is cleared.
                it?.isDefault = it?.userId == clickedUser?.userId
            }
            preferenceStore?.putObject("CurrentUserId", clickedUser?.uid)
            preferenceStore?.putObject("CurrentUserName", clickedUser?.username)
            // When the clicked user has no cookie, the stored InstaCookies value is left as it
            // was.
            clickedUser?.cookie?.let {
                preferenceStore?.putString("InstaCookies", it)
            }
            // Dropped before the fetch so a failed fetch cannot leave the previous account's trays
            // cached.
            preferenceStore?.remove("CurrentUserList")
            GlobalScope.launch {
                if (isAdded) {
                    val database = (activity as BaseActivity).database
                    database?.userDao()?.insertUsers(updatedList)
                    // Runs after the new InstaCookies value has been written above and before the
                    // tray fetch below.
                    loadCookies()
                    val userList = runCatching { cookieStore?.fetchReelsTray() }.getOrNull()
                    userList?.let {
                        preferenceStore?.putObject("CurrentUserList", it)
                    }
                    withContext(Dispatchers.Main) {
                        popupMenuWindow.dismiss()
                        // The header is rebuilt from the stored account data rather than fetched
                        // again, in the kept view that comes back if the user has left meanwhile.
                        // label holds the username, headline the picture, caption the userId and
                        // subtitle the full name.
                        currentUser = StoryMeta()
                        currentUser?.label = clickedUser?.username
                        currentUser?.headline = clickedUser?.profilePicture
                        currentUser?.caption = clickedUser?.userId
                        currentUser?.subtitle = clickedUser?.fullName

                        // Uses rootView instead of the local root from onCreateView, because this
                        // listener runs outside that method.
                        Picasso.get().load(currentUser?.headline)
                            .into(rootView?.findViewById<CircleImageView>(ViewIds.profile_photo))
                        Picasso.get().load(currentUser?.headline)
                            .into(rootView?.findViewById<CircleImageView>(ViewIds.profile_image_2))
                        rootView?.findViewById<TextView>(ViewIds.tv_main_tool_fullname)?.text =
                            currentUser?.subtitle
                        rootView?.findViewById<TextView>(ViewIds.tv_main_tool_username)?.text =
                            currentUser?.label
                        rootView?.findViewById<TextView>(ViewIds.txt_drawer_name)?.text =
                            currentUser?.subtitle
                        rootView?.findViewById<TextView>(ViewIds.txt_drawer_username)?.text =
                            currentUser?.label

                        // Unlike the first load, there is no fallback to the cache here (it was
                        // cleared above), so a failed fetch sets the adapter to null and empties
                        // the list.
                        userAdapter = userList?.let {
                            UserListAdapter(
                                it
                            ) { _, model: StoryMeta ->
                                val bundle = bundleOf("user" to model)
                                findNavController().navigate(R.id.action_userListFragment_to_userDetailFragment, bundle)
                            }
                        }
                        rootView?.findViewById<RecyclerView>(ViewIds.userListRecyclerView)?.adapter =
                            userAdapter
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the base class; nothing in rootView or the listeners is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
