/*
 * Sends requests to a versioned HTTP API on the IO dispatcher, adding the vault's bearer token and
 * an optional idempotency key, and turns the JSON reply into a result object or an ApiException.
 * postJson turns non-null fields into strings and passes the body built by multipart to request.
 * The multipart parts open their Uris only when the client writes the request.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * The base URL is read from the "bbqb.api.base" system property when it is set; otherwise the
 * built-in default is used.
 */
class Api(private val context: Context, private val baseUrl: String = System.getProperty("bbqb.api.base") ?: "https://api.service.example") {
  val vault = TokenVault(context)
  /**
   * Retry on connection failure is off, so a failed call is not re-sent by the client. The long
   * read and write timeouts leave room for large uploads.
   */
  val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .build()

  /**
   * Uses the content resolver's type first. Otherwise it looks the type up from the text after the
   * last dot of the final path segment, so "photo.PNG" is looked up as "png". If both fail, it
   * returns "application/octet-stream".
   */
  fun mimeType(uri: Uri): String = context.contentResolver.getType(uri) ?: MimeTypeMap.getSingleton()
    .getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.')?.lowercase().orEmpty())
    ?: "application/octet-stream"
  suspend fun request(path: String, method: String = "GET", json: JSONObject? = null, body: RequestBody? = null, key: String? = null): JSONObject =

    withContext(Dispatchers.IO) {
      // Any path outside /v1/ fails with IllegalArgumentException before the request is built.
      require(path.startsWith("/v1/"))
      val builder = Request.Builder().url(baseUrl.trimEnd('/') + path).header("Cache-Control", "no-cache")
      // An empty token adds no Authorization header.
      vault.token.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
      if (key != null) builder.header("X-Qingge-Idempotency-Key", key)
      // GET and HEAD send no body. For other methods an explicit body wins, then the JSON, then an
      // empty JSON object.
      builder.method(
        method,
        if (method in listOf("GET", "HEAD")) null else body ?: (json ?: JSONObject()).toString()
          .toRequestBody("application/json".toMediaType())
      )
      client.newCall(builder.build()).execute().use { response ->
        val value = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
        // A reply that isn't JSON becomes an empty object, so any 2xx reply counts as success
        // unless it carries "ok": false. On failure the message comes from the "error" field, or
        // from a default that names the status code.
        if (!response.isSuccessful || !value.optBoolean("ok", true))
          throw ApiException(response.code, value.text("error", "网络请求失败（${response.code}），请稍后重试"))
        value
      }
    }

  /**
   * Posts the text fields (null ones left out) and the files as one multipart form under the
   * idempotency key.
   */
  suspend fun postJson(path: String, fields: Map<String, Any?>, media: List<Pair<String, Uri>>, key: String): JSONObject =
    request(path, "POST", body = multipart(fields.filterValues { it != null }.mapValues { it.value.toString() }, media), key = key)

  fun multipart(
    fields: Map<String, String>,
    media: List<Pair<String, Uri>>,
    roles: Map<Int, String> = emptyMap()
  ): RequestBody {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { body.addFormDataPart(it.key, it.value) }
    // A part's file name is role, index and extension. Roles other than product, model and scene
    // become "media", so index 3 given "logo" is named "media-3" plus the extension.
    media.forEachIndexed { index, part ->
      val (field, uri) = part
      // Images are re-encoded as JPEG on upload; other files are sent as they are.
      val image = mimeType(uri).startsWith("image/")
      val declaredMime = if (image) "image/jpeg" else mimeType(uri)
      // An unknown type gets the "bin" extension.
      val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(declaredMime) ?: "bin"
      val role = roles[index]?.takeIf { it in setOf("product", "model", "scene") } ?: "media"
      body.addFormDataPart(
        field,
        "$role-$index.$extension",
        object : RequestBody() {
          override fun contentType() = declaredMime.toMediaType()
          // The Uri is read only here, while the body is being sent. A Uri that can't be opened
          // throws at this point and fails the call.
          override fun writeTo(sink: BufferedSink) {
            if (image) {
              UploadImage.writeJpeg(context, uri, sink.outputStream())
              return
            }
            context.contentResolver.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
              ?: throw Exception("无法读取素材，请重新选择")
          }
        })
    }
    return body.build()
  }
}
