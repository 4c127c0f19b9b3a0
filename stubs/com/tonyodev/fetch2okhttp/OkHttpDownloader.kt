// Stand-in for the Fetch download manager's OkHttpDownloader (not served by any registry): fetches a url into a file.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2.Error
import okhttp3.OkHttpClient
import java.io.File

class OkHttpDownloader(private val client: OkHttpClient) {

    /** GETs url and writes the body to file (parent folders created); throws IOException. */
    internal fun download(url: String, file: String): Error {
        val request = okhttp3.Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return Error.REQUEST_NOT_SUCCESSFUL
            val target = File(file)
            target.parentFile?.mkdirs()
            val body = response.body() ?: return Error.REQUEST_NOT_SUCCESSFUL
            body.byteStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return Error.NONE
    }
}
