// Stand-in for the Fetch download manager's fetch2core.Extras (not served by any registry): string key/values of a request.
package com.tonyodev.fetch2core

open class Extras internal constructor(internal val map: MutableMap<String, String>) {

    fun toMutableExtras(): MutableExtras = MutableExtras(LinkedHashMap(map))
}
