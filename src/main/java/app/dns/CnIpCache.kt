/*
 * Keeps an address list in memory, backed by files under the app's "routing" directory, and
 * refreshes it from a server. sync first fetches a JSON meta document from baseUrl+path+"/meta"
 * and compares its updated_unix and etag with the local cn_ip_meta.json. It downloads baseUrl+path
 * only when they differ or all_cn.txt is missing. A downloaded body is parsed, saved, recorded
 * with writeMeta and placed in cachedCidrs; otherwise getCache loads the file once through
 * loadLocal. Each outcome, including exceptions, comes back as a map with an "updated" flag.
 */
package app.dns

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

object CnIpCache {
    /**
     * Null means not loaded yet; getCache fills it from disk, and a successful download in sync
     * replaces it.
     */
    val cachedCidrs = AtomicReference<AddressList?>(null)

    /**
     * Double-checked loading: the lock-free read serves the common case, and the second read
     * inside synchronized stops two concurrent first callers from both parsing the file. An empty
     * result from a missing or broken file is cached too, and stays until sync sets a new list.
     */
    fun getCache(context: Context): AddressList {
        cachedCidrs.get()?.let { return it }
        return synchronized(this) {
            cachedCidrs.get() ?: loadLocal(context).also { cachedCidrs.set(it) }
        }
    }

    /**
     * Reports problems in the returned map instead of throwing: network, JSON and file exceptions
     * all reach the catch below as "updated"=false with an "error" text.
     */
    fun sync(context: Context, baseUrl: String, path: String): Map<String, Any?> {
        return try {
            val metaUrl = baseUrl + path + "/meta"
            val metaConn = (URL(metaUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            val metaCode = metaConn.responseCode
            if (metaCode != 200) {
                metaConn.disconnect()
                return mapOf("updated" to false, "error" to "meta http $metaCode")
            }
            // Missing keys fall back to 0 and "", which the download decision below treats as
            // unknown.
            val meta = JSONObject(metaConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val remoteUpdatedUnix = meta.optLong("updated_unix", 0L)
            val remoteEtag = meta.optString("etag", "")

            // Any failure reading or parsing the local meta counts as never synced (0), which
            // forces a download.
            val localUpdated = runCatching {
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                val file = File(dir, "cn_ip_meta.json")
                if (file.exists()) JSONObject(file.readText()).optLong("updated_unix", 0L) else 0L
            }.getOrDefault(0L)
            val localEtag = runCatching {
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                val file = File(dir, "cn_ip_meta.json")
                if (file.exists()) JSONObject(file.readText()).optString("etag", "") else ""
            }.getOrDefault("")

            val localFileExists = File(File(context.filesDir, "routing").apply { mkdirs() }, "all_cn.txt").exists()
            // Up to date only when the local list exists, the remote timestamp is known and not newer, and the etag matches (or is absent)
            val shouldDownload = !localFileExists || remoteUpdatedUnix <= 0L || remoteUpdatedUnix > localUpdated || (remoteEtag.isNotEmpty() && remoteEtag != localEtag)
            // Example: with all_cn.txt present, local meta {1000, "a"} and remote {1000, "a"} skip
            // the download; remote 1200 or etag "b" trigger it.
            if (!shouldDownload) {
                Log.i(TAG, "cn-ip up to date unix=$localUpdated etag=$localEtag")
                // Loads the list into memory if it is not cached yet, so the count returned below
                // reflects the file on disk.
                getCache(context)
                return mapOf(
                    "updated" to false,
                    "cidr_count" to getCache(context).entries.size,
                    "etag" to localEtag,
                    "updated_unix" to localUpdated,
                )
            }

            val downloadUrl = baseUrl + path
            val c = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                requestMethod = "GET"
                // Sends the stored etag, quoted, as a conditional request; a server that honours
                // it answers 304 without a body.
                if (localEtag.isNotEmpty()) setRequestProperty("If-None-Match", "\"$localEtag\"")
            }
            val code = c.responseCode
            if (code == 200) {
                val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val addressList = ListParser.parseAddressList(body)
                // An empty parse result leaves the existing file, meta and cache untouched.
                if (addressList.entries.isEmpty()) {
                    return mapOf("updated" to false, "error" to "empty cidr body")
                }
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                File(dir, "all_cn.txt").writeText(body)
                // The etag from the meta document wins; only when it is empty is the response's
                // ETag header used, with its quotes stripped.
                val etag = remoteEtag.ifEmpty { c.getHeaderField("ETag")?.trim('"') ?: "" }
                // Without a remote timestamp, the current time in epoch seconds is recorded.
                val unix = if (remoteUpdatedUnix > 0) remoteUpdatedUnix else System.currentTimeMillis() / 1000L
                // If writing the list throws, this call is never reached, so the old meta stays in
                // place.
                writeMeta(context, unix, etag, addressList.entries.size)
                cachedCidrs.set(null)
                // Publishes the new list to getCache readers without taking the lock.
                cachedCidrs.set(addressList)
                Log.i(TAG, "direct-cidrs downloaded cidrs=${addressList.entries.size} etag=$etag")
                return mapOf(
                    "updated" to true,
                    "cidr_count" to addressList.entries.size,
                    "etag" to etag,
                    "updated_unix" to unix,
                )
            }
            c.disconnect()
            // On 304 the local file is kept and only the meta is rewritten with the remote values.
            // The stored count comes from the meta document's cidr_count (0 if absent), while the
            // returned count is taken from the loaded cache.
            if (code == 304) {
                val count = meta.optInt("cidr_count", 0)
                writeMeta(context, remoteUpdatedUnix, remoteEtag, count)
                getCache(context)
                return mapOf(
                    "updated" to false,
                    "cidr_count" to getCache(context).entries.size,
                    "etag" to remoteEtag,
                    "updated_unix" to remoteUpdatedUnix,
                )
            }
            // Any other status leaves files and cache unchanged.
            mapOf("updated" to false, "error" to "download http $code")
        } catch (e: Exception) {
            Log.w(TAG, "sync failed: ${e.message}")
            mapOf("updated" to false, "error" to (e.message ?: "sync failed"))
        }
    }

    /**
     * Creates the routing directory if needed. A missing file, or any read or parse exception,
     * gives an empty list rather than an error.
     */
    fun loadLocal(context: Context): AddressList {
        val dir = File(context.filesDir, "routing").apply { mkdirs() }
        val file = File(dir, "all_cn.txt")
        if (!file.exists()) return AddressList(emptyList())
        return try {
            ListParser.parseAddressList(file.readText()).also {
                Log.i(TAG, "loaded local cidrs=${it.entries.size}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "load local failed: ${e.message}")
            AddressList(emptyList())
        }
    }

    /**
     * Overwrites cn_ip_meta.json with the three values that the next sync reads back to decide
     * whether to download.
     */
    fun writeMeta(context: Context, updatedUnix: Long, etag: String, cidrCount: Int) {
        val json = JSONObject().apply {
            put("updated_unix", updatedUnix)
            put("etag", etag)
            put("cidr_count", cidrCount)
        }
        val dir = File(context.filesDir, "routing").apply { mkdirs() }
        File(dir, "cn_ip_meta.json").writeText(json.toString())
    }

    private const val TAG = "CnIpCache"
}
