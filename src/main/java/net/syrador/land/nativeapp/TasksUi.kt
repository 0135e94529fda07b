/*
 * Renders the creation-task sheet of a ParkModel and turns each task's state and raw server fields
 * into rows, status text and preview actions. TasksPage loads tasks once when it enters
 * composition, then reads tasks, tasksLoaded, taskLoadError, hasMoreTasks and busy from the model.
 * Taps write back to the model's preview, comparisonTask, selectedTask or sheet, with previewTask
 * deciding which of these a thumbnail tap sets. Clearing finished tasks goes through a
 * confirmation dialog whose visibility is local state.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Only "success", "failed" and "cancelled" get fixed wording; any other state string is treated as
 * in progress. Success shows a count only for several images, e.g. 3 images gives "已完成 3 张". A
 * blank error falls back to a generic failure text. In progress, a positive completedCount wins
 * over phase, e.g. completedCount 2 and expectedCount 4 give "生成中 2/4"; otherwise a known phase is
 * named, and an unknown one gets a generic server-side text.
 */
internal fun taskStatus(t: CreationTask): String = when (t.state) {
    "success" -> if (t.images.size > 1) "已完成 ${t.images.size} 张" else "已完成"
    "failed" -> t.error.takeIf(String::isNotBlank)?.let { "失败：$it" } ?: "生成失败"
    "cancelled" -> "已取消"
    else -> if (t.raw.optInt("completedCount") > 0) {
        "生成中 ${t.raw.optInt("completedCount")}/${t.raw.optInt("expectedCount", 1)}"
    } else when (t.raw.text("phase")) {
        "planning" -> "正在生成导演分镜"
        "analyzing" -> "正在分析素材"
        "submitting" -> "正在提交模型"
        "generating" -> "正在生成结果"
        "uploading" -> "正在上传素材"
        else -> "服务器处理中"
    }
}

/**
 * Branches are tried in order, so a video beats result images, result images beat inputs, and a
 * task with nothing to show opens its detail via selectedTask instead.
 */
internal fun previewTask(m: ParkModel, t: CreationTask) {
    // Cleared up front so a comparison left from an earlier task never stays over the preview set
    // by a later branch.
    m.comparisonTask = null
    when {
        // Beauty/HD image tasks open a before/after comparison instead of the plain preview
        t.video.isBlank() && t.workflow in setOf("image.beauty.v1", "image.hd.v1") &&
            t.inputs.isNotEmpty() && t.images.isNotEmpty() -> {
            // The plain preview is dropped so only the comparison view opens for this task.
            m.preview = null
            m.comparisonTask = t
        }
        // The second value of the pair is true only for the video case; image and input lists pass
        // false.
        t.video.isNotBlank() -> m.preview = listOf(t.video) to true
        t.images.isNotEmpty() -> m.preview = t.images to false
        t.inputs.isNotEmpty() -> m.preview = t.inputs to false
        else -> m.selectedTask = t
    }
}

/**
 * A row with a tappable thumbnail, tappable text column, cost badge and optional trailing button.
 * onPreview defaults to onClick, so the thumbnail acts like the rest of the row unless a separate
 * action is given. The delete button exists only when onDelete is non-null.
 */
@Composable
internal fun TaskRow(
    t: CreationTask,
    onClick: () -> Unit,
    onPreview: () -> Unit = onClick,
    onDelete: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(paper, RoundedCornerShape(16.dp))
            .border(1.dp, Color.White, RoundedCornerShape(16.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(13.dp))
                .background(sage.copy(.18f)).clickable(onClick = onPreview),
            Alignment.Center,
        ) {
            // Prefers the first result image and falls back to the first input. With neither, an
            // hourglass marks an active task and a gallery icon marks the rest.
            val preview = t.images.firstOrNull() ?: t.inputs.firstOrNull()
            if (preview != null) AsyncImage(preview, "预览${t.title}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(if (t.active) Icons.Rounded.HourglassTop else Icons.Rounded.PhotoLibrary, "预览${t.title}", tint = forest)
        }
        Column(Modifier.weight(1f).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(t.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                taskStatus(t),
                color = when (t.state) { "success" -> forest; "failed" -> Color(0xFFF08A56); else -> Color(0xFF7AA6B6) },
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // No progress value is passed, so the bar is indeterminate and shows only that the
            // task is still active.
            if (t.active) LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp), color = sage, trackColor = sage.copy(.15f))
            t.raw.text("userPrompt").takeIf(String::isNotBlank)?.let { Text(it, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Ids starting with "local-" always show "Free" and skip the credits check. Other tasks
        // show the coin badge only when creditsCharged is above zero.
        if (t.id.startsWith("local-")) Text("Free", color = forest, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        else if (t.raw.optDouble("creditsCharged") > 0) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            CoinMark(21)
            Text(creditsText(t.raw.optDouble("creditsCharged")), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (onDelete != null) IconButton(onDelete, Modifier.size(34.dp)) {
            // The label matches the callback TasksPage supplies, which cancels an active task and
            // deletes a finished one.
            Icon(Icons.Rounded.DeleteOutline, if (t.active) "取消任务" else "删除任务", Modifier.size(18.dp), tint = Color(0xFFF08A56))
        }
    }
}

@Composable
internal fun TasksPage(m: ParkModel) {
    // Holds whether the clear-finished confirmation dialog is open; it is kept only for as long as
    // this page stays composed.
    var showDialog by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition. runCatching discards thrown
    // errors, and the empty state relies on taskLoadError to report a failure.
    LaunchedEffect(Unit) {
        runCatching { m.loadTasks() }
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp), Alignment.Center) {
            Text("创作任务", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The clear button appears only when at least one task is no longer active, and is
            // disabled while the model is busy.
            if (m.tasks.any { !it.active }) {
                TextButton(onClick = { showDialog = true }, enabled = !m.busy, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("清空", color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            IconButton({ m.sheet = null }, Modifier.align(Alignment.CenterEnd).size(32.dp).background(paper, CircleShape).border(1.dp, line, CircleShape)) {
                Icon(Icons.Rounded.Close, "关闭", Modifier.size(16.dp), tint = ink)
            }
        }
        if (m.tasks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(
                Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The empty area has three cases: loading (not yet loaded and no error), an error
                // with a retry button, or a genuinely empty list.
                val loading = !m.tasksLoaded && m.taskLoadError.isBlank()
                if (loading) CircularProgressIndicator(Modifier.size(30.dp), color = sage) else Icon(
                    if (m.taskLoadError.isBlank()) Icons.Rounded.PhotoLibrary else Icons.Rounded.CloudOff,
                    null, Modifier.size(40.dp), tint = sage,
                )
                Text(
                    if (loading) "正在读取任务列表" else if (m.taskLoadError.isBlank()) "还没有创作任务" else "任务列表读取失败",
                    color = forest, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    if (loading) "正在同步最新任务和生成结果" else m.taskLoadError.ifBlank { "提交工具任务后，会集中显示在这里" },
                    color = muted, fontSize = 14.sp,
                )
                if (m.taskLoadError.isNotBlank()) TextButton({ m.action { m.loadTasks() } }) {
                    Text("重新读取", color = forest, fontWeight = FontWeight.Bold)
                }
            }
        } else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by task id so their remembered state follows the task when the list
            // changes.
            items(m.tasks, key = CreationTask::id) { task ->
                val preview = remember(task.id) { m.images.firstOrNull { image -> image.taskId == task.id } }
                TaskRow(task, { m.selectedTask = task }, {
                    // If the task has a gallery image, the gallery opens at it within all images;
                    // otherwise previewTask chooses what to show.
                    if (preview != null) m.openImageAt(preview, m.images)
                    else previewTask(m, task)
                }, { if (task.active) m.cancelTask(task) else m.deleteTask(task) })
            }
            // Appended after the last row while more pages exist; taskTotal is the overall count,
            // not the number loaded.
            if (m.hasMoreTasks) item {
                TextButton(
                    { m.loadMoreTasks() }, Modifier.fillMaxWidth().height(44.dp).background(paper, RoundedCornerShape(14.dp)), enabled = !m.busy,
                ) { Text("加载更多（共 ${m.taskTotal} 条）", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            // When tasks are already listed, a load error is shown below them instead of replacing
            // the list.
            if (m.taskLoadError.isNotBlank()) item {
                Text(m.taskLoadError, color = muted, fontSize = 13.sp)
            }
        }
    }
    // Confirming closes the dialog before calling clearFinishedTasks; a tap outside and the cancel
    // button both just close it.
    if (showDialog) AlertDialog(
        { showDialog = false }, { TextButton({ showDialog = false; m.clearFinishedTasks() }) { Text("确认清空", fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton({ showDialog = false }) { Text("取消") } },
        title = { Text("清空任务列表？") },
        text = { Text("已完成和已失败任务会从列表隐藏；成功结果资产仍会保留在素材库。") },
    )
}
