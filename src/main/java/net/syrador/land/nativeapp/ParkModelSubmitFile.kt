package net.syrador.land.nativeapp

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun ParkModel.submitFile(result: String): File = withContext(Dispatchers.IO) {
    // Cache key is the SHA-256 of the URL, so one URL maps to one file.
    val digest = MessageDigest.getInstance("SHA-256").digest(result.toByteArray())
    // Each byte becomes two hex digits, giving a 64-character name.
    val name = digest.joinToString("") { "%02x".format(it) }
    val file = File(application.cacheDir, "selected-$name.jpg")
    // A non-empty cached file is reused without a network call.
    if (file.exists() && file.length() > 0L) return@withContext file
    val request = Request.Builder().url(result).build()
    api.client.newCall(request).execute().use { response ->
        check(response.isSuccessful) { "\u8bfb\u53d6\u6240\u9009\u7ed3\u679c\u5931\u8d25" }
        // Fails if the body is null; the copy goes to a part file that is renamed only once it is
        // whole, so an interrupted copy never leaves a partial file under the cached name.
        val part = File(file.path + ".part")
        response.body!!.byteStream().use { input -> part.outputStream().use { output -> input.copyTo(output) } }
        part.renameTo(file)
    }
    file
}
