package com.dalvorix.storysaver

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalvorix.storysaver.preferences.EncryptedPreferences

/**
 * Start screen: a stored session goes to the main screen, anyone else to sign-in.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cookies = EncryptedPreferences(this).getString("InstaCookies", null)
        val next = if (cookies.isNullOrEmpty()) LoginActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
