package com.dalvorix.storysaver.preferences

/**
 * Key-value storage contract. Getters take a default that is returned when the key is absent; the
 * default and the result may both be null.
 */
interface PreferenceStore {

    /**
     * Stores a string value in the preferences under a specified key
     */
    fun putString(key: String, value: String)

    /**
     * Retrieves a string value from the preferences, returning a default value if the key is not found
     */
    fun getString(key: String, default: String?): String?

    /**
     * Stores an integer value in the preferences under a specified key
     */
    fun putInt(key: String, value: Int)

    /**
     * Stores an object in the preferences under a specified key
     */
    fun <T> putObject(key: String, value: T)

    /**
     * Retrieves an object from the preferences under a specific key, returning a default value if not found
     */
    fun <T> getObject(key: String, classType: Class<T>, default: T?): T?

    /**
     * Retrieves an integer value from the preferences, returning a default value if the key is not found
     */
    fun getInt(key: String, default: Int?): Int?

    /**
     * Removes the value associated with the specified key from the preferences
     */
    fun remove(key: String)
}
