// Stand-in for the Fetch download manager's Download (not served by any registry): the record of one request.
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras
import java.io.File

class Download internal constructor(
    val id: Int,
    val url: String,
    val file: String,
    val group: Int,
    val tag: String?,
    val extras: Extras,
    status: Status,
    error: Error
) {
    var status: Status = status
        internal set
    var error: Error = error
        internal set

    val fileUri: Uri
        get() = Uri.fromFile(File(file))

    internal fun snapshot() = Download(id, url, file, group, tag, extras, status, error)
}
