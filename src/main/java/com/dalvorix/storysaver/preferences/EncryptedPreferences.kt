/*
 * Implements PreferenceStore by encrypting every value as a string with a per-install key before
 * writing it to the SharedPreferences from PrefsProvider. Ints go through putString as text and
 * objects as Gson JSON, so every stored value is an encrypted string, and readers decrypt before
 * converting. installKey makes the key on first construction and re-encrypts values left under the
 * shared key.
 */
package com.dalvorix.storysaver.preferences

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import com.google.gson.Gson
import com.dalvorix.storysaver.utils.PrefsProvider
import com.dalvorix.storysaver.utils.ViewUtils
import java.security.SecureRandom

class EncryptedPreferences(context: Context) : PreferenceStore {
    /**
     * Must be declared before secretKey, because installKey reads and rewrites these preferences
     * while the object initializes.
     */
    private val prefs = PrefsProvider(context)
    private val gson = Gson()

    // Made at random once per install and kept in the app's private storage.
    private val secretKey = installKey(context, prefs)

    override fun putString(key: String, value: String) {
        prefs.preferences.edit {
            putString(key, ViewUtils.encrypt(value, secretKey))
        }
    }

    override fun getString(key: String, default: String?): String? {
        // SharedPreferences.getString throws ClassCastException when the key holds a non-string;
        // that case is treated as missing.
        val encryptedValue = try {
            prefs.preferences.getString(key, null)
        } catch (exception: Exception) {
            null
        }

        // Only a missing value returns default; a present value is returned as decrypt gives it.
        return when (encryptedValue) {
            null -> default
            else -> ViewUtils.decrypt(encryptedValue, secretKey)
        }
    }

    /**
     * Stored as decimal text, so 42 is kept as the encrypted string "42".
     */
    override fun putInt(key: String, value: Int) {
        putString(key, value.toString())
    }

    override fun <T> putObject(key: String, value: T) {
        val serializedObject = gson.toJson(value)
        putString(key, serializedObject)
    }

    /**
     * Gson rebuilds a classType instance from the decrypted JSON; text that fails to parse makes
     * fromJson throw instead of returning default.
     */
    override fun <T> getObject(key: String, classType: Class<T>, default: T?): T? {
        val encryptedValue = try {
            prefs.preferences.getString(key, null)
        } catch (exception: Exception) {
            null
        }

        return when (encryptedValue) {
            null -> default
            else -> gson.fromJson(ViewUtils.decrypt(encryptedValue, secretKey), classType)
        }
    }

    /**
     * The encrypted "42" written by putInt reads back as 42; a null decryption throws
     * NullPointerException and non-numeric text throws NumberFormatException.
     */
    override fun getInt(key: String, default: Int?): Int? {
        val encryptedValue = try {
            prefs.preferences.getString(key, null)
        } catch (exception: Exception) {
            null
        }

        return when (encryptedValue) {
            null -> default
            else -> ViewUtils.decrypt(encryptedValue, secretKey)!!.toInt()
        }
    }

    /**
     * Deletes the raw entry, so no decryption is involved.
     */
    override fun remove(key: String) {
        prefs.preferences.edit {
            remove(key)
        }
    }

    companion object {
        // The key that every install once shared; values stored under it are re-encrypted once.
        private const val SHARED_KEY = "YOUR_16_BYTE_KEY"

        /**
         * Synchronized, so two instances built at once cannot each generate and save a different
         * key.
         */
        @Synchronized
        private fun installKey(context: Context, prefs: PrefsProvider): String {
            // The key lives in its own preferences file, apart from the values it protects.
            val keyStore = context.getSharedPreferences("story_saver_key", Context.MODE_PRIVATE)
            // Once a key is saved, this returns at once, so the migration below stops running.
            keyStore.getString("key", null)?.let { return it }
            // 24 random bytes become a 32-character Base64 string with no line breaks.
            val key = Base64.encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
            // commit writes synchronously, so the re-encrypted values are on disk before the key
            // is saved. Non-string entries, and strings whose decryption under SHARED_KEY gives
            // null, are left as they are.
            prefs.preferences.edit(commit = true) {
                prefs.preferences.all.forEach { (name, value) ->
                    (value as? String)?.let { ViewUtils.decrypt(it, SHARED_KEY) }?.let { putString(name, ViewUtils.encrypt(it, key)) }
                }
            }
            keyStore.edit(commit = true) { putString("key", key) }
            return key
        }
    }
}
