// Stand-in for the Fetch download manager's FetchConfiguration (not served by any registry): settings of a Fetch.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

class FetchConfiguration private constructor(
    internal val context: Context,
    internal val concurrentLimit: Int,
    internal val namespace: String,
    internal val httpDownloader: OkHttpDownloader
) {
    class Builder(context: Context) {
        private val context: Context = context.applicationContext ?: context
        private var concurrentLimit = 1
        private var namespace = "LibGlobalFetchLib"
        private var httpDownloader: OkHttpDownloader? = null

        /**
         * Limits below 1 are raised to 1, where the library's builder throws on a negative limit.
         */
        fun setDownloadConcurrentLimit(limit: Int): Builder = apply { concurrentLimit = maxOf(1, limit) }

        fun setNamespace(namespace: String): Builder = apply { this.namespace = namespace }

        fun setHttpDownloader(downloader: OkHttpDownloader): Builder = apply { httpDownloader = downloader }

        fun build() = FetchConfiguration(
            context, concurrentLimit, namespace,
            httpDownloader ?: OkHttpDownloader(OkHttpClient())
        )
    }
}
