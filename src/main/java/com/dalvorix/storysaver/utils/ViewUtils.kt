package com.dalvorix.storysaver.utils

import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ViewUtils {

    fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, attachToRoot)
    }

    /**
     * Loads a web address or, for the downloads screens, a local file path. A null or empty
     * value clears the image.
     */
    fun loadImage(view: ImageView, url: String?) {
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(null)
            return
        }
        val source: Any = if (url.startsWith("/")) File(url) else url
        Glide.with(view).load(source).into(view)
    }

    /**
     * AES/CBC with a random IV; the result is Base64 of the IV followed by the cipher text.
     */
    fun encrypt(value: String, key: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * Reverses encrypt; returns null when the value is not something encrypt wrote with this key.
     */
    fun decrypt(value: String, key: String): String? {
        return try {
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(bytes, 0, 16))
            String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
        } catch (exception: Exception) {
            null
        }
    }

    private fun secretKey(key: String) = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
}
