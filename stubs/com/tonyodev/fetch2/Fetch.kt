// Stand-in for the Fetch download manager (not served by any registry): downloads requests over HTTP through
// OkHttp into their files, keeps the records per namespace (in memory and in a JSON file in filesDir) and
// reports to listeners and Func callbacks on the main thread. Only the members this app calls.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tonyodev.fetch2core.Func
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Fetch private constructor(private val config: FetchConfiguration) {

    private val store = FetchStore.of(config)
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executorHolder = lazy {
        Executors.newFixedThreadPool(config.concurrentLimit) { runnable ->
            Thread(runnable, "fetch-" + config.namespace).apply { isDaemon = true }
        }
    }
    private val executor by executorHolder

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    /** Ends this instance: no more reports, and its download threads stop once their work is done. */
    fun close() {
        listeners.clear()
        if (executorHolder.isInitialized()) executor.shutdown()
    }

    /** Records each request (replacing one with the same id) and downloads it in the background. */
    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>?) {
        val result = ArrayList<Pair<Request, Error>>()
        for (request in requests) {
            val download = Download(
                request.id, request.url, request.file, request.groupId, request.tag,
                request.extras, Status.ADDED, Error.NONE
            )
            store.put(download)
            val added = download.snapshot()
            val queued = store.setStatus(download, Status.QUEUED, Error.NONE) ?: continue
            dispatch { it.onAdded(added) }
            dispatch { it.onQueued(queued, false) }
            executor.execute { run(download) }
            result.add(request to Error.NONE)
        }
        if (func != null) mainHandler.post { func.call(result) }
    }

    fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>) {
        val found = store.list().filter { it.group == groupId }
        mainHandler.post { func.call(found) }
    }

    fun getDownloadsWithStatus(statuses: List<Status>, func: Func<List<Download>>) {
        val found = store.list().filter { it.status in statuses }
        mainHandler.post { func.call(found) }
    }

    /** Removes the record and its file. */
    fun delete(id: Int) {
        val removed = store.remove(id) ?: return
        File(removed.file).delete()
        removed.status = Status.DELETED
        dispatch { it.onDeleted(removed) }
    }

    private fun run(download: Download) {
        val started = store.setStatus(download, Status.DOWNLOADING, Error.NONE) ?: return
        dispatch { it.onStarted(started, emptyList(), 1) }
        val begin = System.nanoTime()
        var throwable: Throwable? = null
        val error = try {
            config.httpDownloader.download(download.url, download.file)
        } catch (e: Exception) {
            throwable = e
            Error.UNKNOWN
        }
        if (error == Error.NONE) {
            val seconds = maxOf((System.nanoTime() - begin) / 1e9, 0.001)
            val bytesPerSecond = (File(download.file).length() / seconds).toLong()
            dispatch { it.onProgress(started, 0, bytesPerSecond) }
            val done = store.setStatus(download, Status.COMPLETED, Error.NONE) ?: return
            dispatch { it.onCompleted(done) }
        } else {
            val failed = store.setStatus(download, Status.FAILED, error) ?: return
            dispatch { it.onError(failed, error, throwable) }
        }
    }

    private fun dispatch(call: (FetchListener) -> Unit) {
        mainHandler.post { listeners.forEach(call) }
    }

    companion object {
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)
    }
}

/** The records of one namespace: one per process (per persistence file), saved as JSON on each change. */
private class FetchStore(private val file: File) {
    private val records = LinkedHashMap<Int, Download>()

    init {
        if (file.exists()) {
            val type = object : TypeToken<List<Download>>() {}.type
            val saved: List<Download>? = Gson().fromJson(file.readText(), type)
            saved?.forEach { records[it.id] = it }
        }
    }

    @Synchronized
    fun put(download: Download) {
        records[download.id] = download
        save()
    }

    /** Changes the record if it is still this download (not replaced or deleted); returns a snapshot. */
    @Synchronized
    fun setStatus(download: Download, status: Status, error: Error): Download? {
        if (records[download.id] !== download) return null
        download.status = status
        download.error = error
        save()
        return download.snapshot()
    }

    @Synchronized
    fun remove(id: Int): Download? {
        val removed = records.remove(id) ?: return null
        save()
        return removed.snapshot()
    }

    @Synchronized
    fun list(): List<Download> = records.values.map { it.snapshot() }

    private fun save() {
        file.parentFile?.mkdirs()
        file.writeText(Gson().toJson(records.values.toList()))
    }

    companion object {
        private val stores = HashMap<String, FetchStore>()

        @Synchronized
        fun of(config: FetchConfiguration): FetchStore {
            val file = File(config.context.filesDir, "fetch_" + config.namespace + ".json")
            return stores.getOrPut(file.absolutePath) { FetchStore(file) }
        }
    }
}
