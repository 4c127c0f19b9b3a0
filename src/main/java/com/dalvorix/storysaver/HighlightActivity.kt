/*
 * Hosts one HighlightFragment in highlight_container and passes the launching intent's "highlight"
 * and "user" serializable extras through unchanged as its arguments.
 */
package com.dalvorix.storysaver

import android.os.Bundle
import androidx.core.os.bundleOf
import com.dalvorix.instasaver.R
import com.dalvorix.storysaver.fragments.HighlightFragment

/**
 * Shows one highlight reel; the "highlight" and "user" extras become HighlightFragment's
 * arguments.
 */
class HighlightActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_highlight)
        // The fragment is added only on a fresh start. On recreation the fragment manager restores
        // the existing one, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = HighlightFragment().apply {
                arguments = bundleOf(
                    "highlight" to intent.getSerializableExtra("highlight"),
                    "user" to intent.getSerializableExtra("user")
                )
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.highlight_container, fragment)
                .commit()
        }
    }
}
