/*
 * Asks the server for the newest app version (GET app/update) and downloads its file into the
 * update folder that xml/file_paths shares with the installer, reporting progress as it goes.
 */
package kz.dalrito.store.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UpdateChecker(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val dir: File,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(currentVersionCode: Int): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val body = fetch("app/update") { it.body!!.string() }
            val info = json.decodeFromString(UpdateInfo.serializer(), body)
            if (info.versionCode > currentVersionCode) UpdateCheckResult.Available(info) else UpdateCheckResult.Latest
        } catch (e: Exception) {
            UpdateCheckResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Deletes downloads of every version but [keepVersionCode]. */
    fun cleanup(keepVersionCode: Int) {
        dir.listFiles()?.filter { it.name != fileName(keepVersionCode) }?.forEach { it.delete() }
    }

    suspend fun download(info: UpdateInfo, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val target = File(dir, fileName(info.versionCode))
        val part = File(dir, "${target.name}.part")
        fetch(info.url) { response ->
            val body = response.body!!
            val length = body.contentLength()
            var read = 0L
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        if (length > 0) onProgress(read.toFloat() / length)
                    }
                }
            }
        }
        if (!part.renameTo(target)) throw IOException("rename failed: $target")
        onProgress(1f)
        target
    }

    private fun <T> fetch(path: String, read: (Response) -> T): T {
        val url = baseUrl.toHttpUrl().resolve(path) ?: throw IOException("bad url: $path")
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return read(response)
        }
    }

    private fun fileName(versionCode: Int) = "store-$versionCode.apk"
}
