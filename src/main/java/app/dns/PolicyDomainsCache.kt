/*
 * Keeps a domain set in memory, backed by gfwlist_domains.txt under the app's "routing" directory,
 * and refreshes it from a server. sync reads a JSON meta document from baseUrl+path+"/meta" and
 * compares its updated_unix and etag with gfwlist_meta.json. It fetches baseUrl+path only when
 * these differ or the local file is absent. New data is parsed, saved, recorded by writeMeta and
 * put into cachedDomains; otherwise getCache loads the file once through loadLocal. Every result,
 * including failures, is a map carrying an "updated" flag.
 */
package app.dns

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

object PolicyDomainsCache {
    /**
     * Stays null until getCache loads from disk or sync installs a freshly downloaded set.
     */
    val cachedDomains = AtomicReference<DomainSet?>(null)

    /**
     * The unlocked read handles the usual case, and the re-check under synchronized keeps
     * concurrent first callers from loading the file twice. An empty set from a missing file is
     * cached and kept until sync replaces it.
     */
    fun getCache(context: Context): DomainSet {
        cachedDomains.get()?.let { return it }
        return synchronized(this) {
            cachedDomains.get() ?: loadLocal(context).also { cachedDomains.set(it) }
        }
    }

    /**
     * Never throws for network, JSON or file errors; they are returned as "updated"=false with an
     * "error" message.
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
            val meta = JSONObject(metaConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val remoteUpdatedUnix = meta.optLong("updated_unix", 0L)
            val remoteEtag = meta.optString("etag", "")

            // An unreadable or missing meta file yields 0 here, which guarantees a download below.
            val localUpdated = runCatching {
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                val file = File(dir, "gfwlist_meta.json")
                if (file.exists()) JSONObject(file.readText()).optLong("updated_unix", 0L) else 0L
            }.getOrDefault(0L)
            val localEtag = runCatching {
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                val file = File(dir, "gfwlist_meta.json")
                if (file.exists()) JSONObject(file.readText()).optString("etag", "") else ""
            }.getOrDefault("")

            val localFileExists = File(File(context.filesDir, "routing").apply { mkdirs() }, "gfwlist_domains.txt").exists()
            // Up to date only when the local list exists, the remote timestamp is known and not newer, and the etag matches (or is absent)
            val shouldDownload = !localFileExists || remoteUpdatedUnix <= 0L || remoteUpdatedUnix > localUpdated || (remoteEtag.isNotEmpty() && remoteEtag != localEtag)
            // Example: with the domain file present, local {500, "x"} against remote {500, "x"}
            // returns early; remote 600 or etag "y" downloads.
            if (!shouldDownload) {
                // Ensures the set is in memory, so domain_count reports what is on disk.
                getCache(context)
                return mapOf(
                    "updated" to false,
                    "domain_count" to getCache(context).domains.size,
                    "etag" to localEtag,
                    "updated_unix" to localUpdated,
                )
            }

            val downloadUrl = baseUrl + path
            val c = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                requestMethod = "GET"
                // A 304 answer to this conditional header is handled after the 200 branch.
                if (localEtag.isNotEmpty()) setRequestProperty("If-None-Match", "\"$localEtag\"")
            }
            val code = c.responseCode
            if (code == 200) {
                val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val domainSet = ListParser.parseDomainSet(body)
                // Rejecting an empty set keeps the previous file, meta and cache as they were.
                if (domainSet.domains.isEmpty()) {
                    return mapOf("updated" to false, "error" to "empty domain body")
                }
                val dir = File(context.filesDir, "routing").apply { mkdirs() }
                File(dir, "gfwlist_domains.txt").writeText(body)
                // Falls back to the response's ETag header, without quotes, only when the meta
                // document gave no etag.
                val etag = remoteEtag.ifEmpty { c.getHeaderField("ETag")?.trim('"') ?: "" }
                // Epoch seconds of download time are stored when the server gave no timestamp.
                val unix = if (remoteUpdatedUnix > 0) remoteUpdatedUnix else System.currentTimeMillis() / 1000
                // Runs only after the domain file was written, so a failed write leaves the old
                // meta.
                writeMeta(context, unix, etag, domainSet.domains.size)
                cachedDomains.set(null)
                cachedDomains.set(domainSet)
                Log.i(TAG, "policy-domains downloaded domains=${domainSet.domains.size} etag=$etag")
                return mapOf(
                    "updated" to true,
                    "domain_count" to domainSet.domains.size,
                    "etag" to etag,
                    "updated_unix" to unix,
                )
            }
            c.disconnect()
            // A 304 rewrites only the meta, using the server's domain_count (default 0) for the
            // stored count, while the returned count comes from the cached set.
            if (code == 304) {
                val count = meta.optInt("domain_count", 0)
                writeMeta(context, remoteUpdatedUnix, remoteEtag, count)
                getCache(context)
                return mapOf(
                    "updated" to false,
                    "domain_count" to getCache(context).domains.size,
                    "etag" to remoteEtag,
                    "updated_unix" to remoteUpdatedUnix,
                )
            }
            // Other status codes change neither files nor cache.
            mapOf("updated" to false, "error" to "download http $code")
        } catch (e: Exception) {
            Log.w(TAG, "sync failed: ${e.message}")
            mapOf("updated" to false, "error" to (e.message ?: "sync failed"))
        }
    }

    /**
     * Any read or parse exception is logged and replaced by an empty set.
     */
    fun loadLocal(context: Context): DomainSet {
        val dir = File(context.filesDir, "routing").apply { mkdirs() }
        val file = File(dir, "gfwlist_domains.txt")
        if (!file.exists()) return DomainSet(emptySet())
        return try {
            ListParser.parseDomainSet(file.readText()).also {
                Log.i(TAG, "loaded local gfw domains=${it.domains.size}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "load local failed: ${e.message}")
            DomainSet(emptySet())
        }
    }

    /**
     * Replaces gfwlist_meta.json with the values sync compares on its next run.
     */
    fun writeMeta(context: Context, updatedUnix: Long, etag: String, domainCount: Int) {
        val json = JSONObject().apply {
            put("updated_unix", updatedUnix)
            put("etag", etag)
            put("domain_count", domainCount)
        }
        val dir = File(context.filesDir, "routing").apply { mkdirs() }
        File(dir, "gfwlist_meta.json").writeText(json.toString())
    }

    private const val TAG = "PolicyDomainsCache"
}
