package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ParkModel @JvmOverloads constructor(
    app: Application,
    val api: Api = Api(),
    private val prefs: SharedPreferences = app.getSharedPreferences("park", Context.MODE_PRIVATE),
) : AndroidViewModel(app) {
    private val media = mutableStateMapOf<String, List<Uri>>()

    val submitting = mutableStateMapOf<String, Boolean>()

    private fun convertLocal(t: Tool) {
        // A second call while this tool is already converting is ignored, so the same videos are
        // not converted twice.
        if (submitting[t.id] == true) return
        // Videos are collected from every videoUpload block of the tool, keyed as "toolId:blockId"
        // in media.
        val inputs = t.blocks.filter { it.kind == "videoUpload" }.flatMap { b -> media["${t.id}:${b.id}"].orEmpty() }
        if (inputs.isEmpty()) { message = "请先选择视频"; return }
        // The owner is read once, before launching, so every result of this run is stored under
        // the same key.
        val owner = getOwner()
        viewModelScope.launch {
            submitting[t.id] = true
            try {
                // Converted results exist only on this device, so they are kept in prefs per owner.
                inputs.forEach { uri ->
                    val out = convertLocalMotion(getApplication(), uri)
                    val task = JSONObject().put("id", "local-${UUID.randomUUID()}").put("workflowId", t.workflow).put("title", "视频转动态照片（本机）").put("state", "success").put("resultVideoUrl", Uri.fromFile(out.first).toString()).put("resultImageUrls", JSONArray(listOf(Uri.fromFile(out.second).toString()))).put("createdAt", Instant.now().toString()).put("resultText", "已生成前3秒视频与动态照片。动态播放取决于手机相册支持，MP4 视频可以通用播放。此本机转换结果保存在当前设备。")
                    // The stored list is read and rewritten for each result, so every task is
                    // appended to what earlier iterations saved.
                    prefs.edit().putString("local.tasks.$owner", JSONArray(prefs.getString("local.tasks.$owner", "[]")).put(task).toString()).apply()
                    // New tasks are prepended, so they show first in the list.
                    tasks = listOf(CreationTask.parse(task)) + tasks
                }
                message = "本机转换完成，请在任务中查看和保存"
            } catch (error: Exception) { handle(error) } finally { submitting[t.id] = false }
        }
    }
    /**
     * Each call adds 50 to the limit, capped at 500; for example, 480 becomes 500 and stays there.
     */
    fun loadMoreTasks() = action { taskLimit = (taskLimit + 50).coerceAtMost(500); loadTasks() }
    fun clearToolTasks(t: Tool, b: Block) = action {
        val taskSetting = b.taskSetting ?: return@action
        // Clearing is refused while any task of this block is still active, checked against up to
        // 500 server tasks.
        if (api.request("/v1/creation-tasks?limit=500").arr().map { CreationTask.parse(it) }.any { it.toolId == t.id && it.blockId == taskSetting.blockId && it.active }) error("该工具块有进行中的任务，完成或失败后再清空")
        api.request("/v1/creation-tasks/clear-block", "POST", JSONObject().put("toolId", t.id).put("blockId", taskSetting.blockId))
        // Only finished tasks, success or failure, are removed locally.
        tasks = tasks.filterNot { it.toolId == t.id && it.blockId == taskSetting.blockId && it.state in listOf("success", "failure") }
        message = "工具块任务记录已清空"
    }
    fun clearFinishedTasks() = action {
        if (signedIn) api.request("/v1/creation-tasks", "DELETE")
        // Locally converted tasks are pruned the same way, keeping only active ones, even when
        // signed out.
        val kept = JSONArray(prefs.getString("local.tasks.${getOwner()}", "[]")).objects().filter { CreationTask.parse(it).active }
        prefs.edit().putString("local.tasks.${getOwner()}", JSONArray(kept).toString()).apply()
        tasks = tasks.filter { it.active }; loadTasks()
    }
    fun deleteTask(t: CreationTask, confirmCharge: Boolean = false) = action {
        api.request("/v1/creation-tasks/${t.id}", "DELETE", JSONObject().put("confirmCharge", confirmCharge))
        tasks = tasks.filterNot { it.id == t.id }
    }
    fun updateUsername(name: String) = action { val body = JSONObject().put("username", name); api.request("/v1/account/profile", "PATCH", body); loadAccount(); message = "资料已更新" }
}
