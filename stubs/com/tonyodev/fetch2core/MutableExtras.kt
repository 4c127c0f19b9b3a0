// Stand-in for the Fetch download manager's fetch2core.MutableExtras (not served by any registry): writable Extras.
package com.tonyodev.fetch2core

class MutableExtras internal constructor(map: MutableMap<String, String>) : Extras(map) {

    constructor() : this(LinkedHashMap())

    fun putString(key: String, value: String) {
        map[key] = value
    }
}
