package com.dalvorix.storysaver

import android.os.Bundle
import com.dalvorix.instasaver.R

/**
 * Hosts the navigation graph (res/xml/nav_graph.xml) in nav_host_fragment.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
