/*
 * Builds one account's detail screen from the serializable "user" argument. The header shows
 * headline as the photo, subtitle as the full name and label as the username. Below it, a
 * three-page ViewPager is linked to a TabLayout, and each page fragment is created with the same
 * user. The back icon defers to the activity's back handling.
 */
package com.dalvorix.storysaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.model.StoryMeta
import com.dalvorix.storysaver.utils.ViewUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * One account (the "user" argument): its header, then stories, posts and IGTV pages.
 */
class UserDetailFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val user = arguments?.getSerializable("user") as StoryMeta?
        val root = inflater.inflate(R.layout.fragment_user_detail, container, false)

        root.findViewById<ImageView>(R.id.detail_back).setOnClickListener {
            activity?.onBackPressed()
        }
        ViewUtils.loadImage(root.findViewById<CircleImageView>(R.id.detail_profile_photo), user?.headline)
        root.findViewById<TextView>(R.id.detail_fullname).text = user?.subtitle
        root.findViewById<TextView>(R.id.detail_username).text = user?.label

        val titles = listOf(
            getString(R.string.detail_tab_stories),
            getString(R.string.detail_tab_posts),
            getString(R.string.detail_tab_igtv)
        )
        val pager = root.findViewById<ViewPager>(R.id.detail_pager)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed. This state
        // adapter can destroy off-screen pages and later rebuild them through getItem.
        pager.adapter = object : FragmentStatePagerAdapter(
            childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            // The page count comes from titles, so adding a page needs both a title and a getItem
            // branch.
            override fun getCount(): Int = titles.size

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> PagerStoryFragment.newInstance(user)
                // The posts page requires a non-null user; the stories and IGTV pages accept null.
                1 -> PagerPostFragment.newInstance(user!!)
                else -> PagerIgtvFragment.newInstance(user)
            }

            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        root.findViewById<TabLayout>(R.id.detail_tabs).setupWithViewPager(pager)
        return root
    }
}
