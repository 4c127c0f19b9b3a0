// Stand-in for the Fetch download manager's Request (not served by any registry): one file to fetch from a url.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    var extras: Extras = Extras(LinkedHashMap())
    var groupId: Int = 0
    var tag: String? = null
}
