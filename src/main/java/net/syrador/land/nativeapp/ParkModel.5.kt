package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ParkModel(private val app: Application) : AndroidViewModel(app) {
    val api = Api(app)

    internal val prefs = app.getSharedPreferences("creator", Context.MODE_PRIVATE)
    private val fields = mutableStateMapOf<String, String>()
    internal val scriptSubmissionGates = mutableMapOf<String, String>()
    private val scriptJobs = mutableStateMapOf<String, String>()

    suspend fun loadHome() {
        val value = api.request("/v1/home-content") as JSONObject
        val slot = value.optJSONObject("slot")
        if (slot != null && slot.text("mode") == "ad" && slot.text("imageURL").isNotBlank()) {
            withContext(Dispatchers.IO) {
                val target = homeAdFile(slot.text("imageURL"))
                // An existing cached file skips the download, so each image URL is fetched at most
                // once while its file stays on disk.
                if (!target.isFile) {
                    val pending = File.createTempFile("home-ad-", ".pending", app.cacheDir)
                    try {
                        api.client.newCall(Request.Builder().url(slot.text("imageURL")).build())
                            .execute().use { response ->
                                if (!response.isSuccessful) error("广告图片下载失败")
                                response.body!!.byteStream().use { input ->
                                    pending.outputStream().use { output -> input.copyTo(output) }
                                }
                            }
                        // Only keep the download if it decodes as an image.
                        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(pending.path, size)
                        if (size.outWidth <= 0 || size.outHeight <= 0) error("广告图片格式无效")
                        // renameTo runs only after the bounds check, so the cached file is always
                        // one that decoded with a positive width and height; a failed or invalid
                        // download never reaches the target path.
                        if (!pending.renameTo(target)) error("广告图片保存失败")
                    } finally {
                        // Runs on success as well; after a successful rename the pending path no
                        // longer exists, so only leftover partial downloads are removed.
                        pending.delete()
                    }
                }
            }
        }
        setHome(value)
        // The raw response is persisted only after any ad image is in place, so a failed download
        // or decode throws before the cached home content changes.
        prefs.edit().putString("home", home.toString()).apply()
    }

    suspend fun loadAccount() {
        val tokenAtStart = api.vault.token
        val profile = api.request("/v1/account/profile") as JSONObject
        val user = profile.optJSONObject("user")
        val wallet = api.request("/v1/wallet") as JSONObject
        // Drop the results if the account changed while loading.
        if (tokenAtStart != api.vault.token) return
        setUser(user)
        setWallet(wallet)
    }

    suspend fun loadTasks() {
        if (!signedIn) {
            setTasksLoaded(true)
            return
        }
        val tokenAtStart = api.vault.token
        val response = try {
            api.request("/v1/creation-tasks?limit=$taskLimit&offset=0") as JSONObject
        } catch (error: Exception) {
            // A failure is reported only if the same account is still signed in; the exception is
            // rethrown either way.
            if (tokenAtStart == api.vault.token) setTaskLoadError(error.message ?: "")
            throw error
        }
        if (tokenAtStart != api.vault.token) return
        val remote = response.optJSONArray("tasks").objects().map { CreationTask.parse(it) }
        setTasksLoaded(true)
        setTaskLoadError("")
        setTaskTotal(response.optInt("total", remote.size))
        // More tasks are offered only while the limit is under 500, e.g. a limit of 500 shows no
        // further page even if the server reports hasMore.
        setHasMoreTasks(response.optBoolean("hasMore") && taskLimit < 500)
        val local = runCatching { JSONArray(prefs.getString("local.tasks.$owner", "[]")) }
            .getOrDefault(JSONArray()).objects().map { CreationTask.parse(it) }
        tasks = (remote + local).sortedByDescending { it.createdAt }
        catalog.tools.filter { it.workflow in setOf("video.motion-transfer.v1", "video.story-production.v1") }.forEach { tool ->
            val submissionStep = if (tool.workflow == "video.motion-transfer.v1") "align" else "generateStoryboard"
            val completed = remote.filter {
                it.workflow == tool.workflow && it.state == "success" &&
                    it.raw.optJSONObject("parameters")?.text("submissionStep") == submissionStep &&
                    it.images.isNotEmpty()
            }
            val selected = fields["${tool.id}:selectedResult"]
            // A user choice is kept while it still appears among the completed results; otherwise
            // the newest completed result's first image is selected.
            if (completed.isNotEmpty() && (selected.isNullOrBlank() || completed.none { it.images.contains(selected) })) {
                updateField(tool.id, "selectedResult", completed.first().images.first())
            }
        }
        reconcileSavedResults(remote)
        selectedTask?.let { current -> tasks.firstOrNull { it.id == current.id }?.let { selectedTask = it } }
        // Iterates over a copy because entries are removed from scriptJobs inside the loop.
        scriptJobs.toMap().forEach { (toolId, jobId) ->
            val task = tasks.firstOrNull { it.id == jobId } ?: return@forEach
            if (task.state == "success" && task.resultText.isNotEmpty()) {
                val block = catalog.tools.firstOrNull { it.id == toolId }?.blocks?.firstOrNull { it.kind == "scriptEditor" }
                scriptJobs.remove(toolId)
                scriptSubmissionGates.remove(toolId)
                if (block != null) updateField(toolId, block.id, task.resultText)
            } else if (!task.active) {
                scriptJobs.remove(toolId)
                saveDraft(toolId)
                message = task.error.ifBlank { "剧本未生成，请重试" }
            }
        }
    }
}
