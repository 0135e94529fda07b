/*
 * Tests for the task list. They cover cancelling a paid task after confirmation, clearing finished
 * tasks, preview and comparison views, and saving each result to the gallery once per account.
 * They also cover live conversion and regeneration from the tool page, deleting local versus
 * server tasks, the selected align result, and the 500-task paging limit. Server tasks are created
 * with seed and advanced with poll, and local tasks are written into preferences with local.
 * gallery reads the inserts recorded by Robolectric's content resolver.
 */
package net.syrador.land.nativeapp

import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TasksTest : AppTestBase() {

    private fun ids() = model.tasks.map { it.id }.toSet()
    private fun task(id: String) = model.tasks.first { it.id == id }
    private fun hasDescription(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Keeps only inserts into the external images collection, in the order they were recorded.
     */
    private fun gallery() = shadowOf(rule.activity.contentResolver).insertStatements
        .filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
    /**
     * Replaces the signed-in user's whole local task list with the given id and state pairs.
     * commit writes synchronously, so the next poll sees the list.
     */
    private fun local(vararg tasks: Pair<String, String>) = prefs().edit().putString("local.tasks." + model.user!!.text("id"),
        JSONArray(tasks.map { (id, state) -> JSONObject().put("id", id).put("state", state).put("createdAt", "0") }).toString()).commit()

    @Test
    fun tasksSheetCancelsAPaidTaskAfterAskingAndClearsFinishedOnes() {
        signInNewUser()
        val done = seed("image.generate.v1")
        // After three polls the first task counts as finished, while the second, seeded
        // afterwards, is still running.
        poll(3)
        val running = seed("image.generate.v1")
        rule.onNodeWithText("创作任务").performClick()
        until { hasDescription("取消任务") && hasDescription("删除任务") }
        rule.onNodeWithContentDescription("取消任务").performClick()
        until { shows("确认取消任务") }
        assertTrue(running in ids())
        rule.onNodeWithText("继续取消").performClick()
        until { running !in ids() && !model.busy }
        // The cancellation must have sent exactly two DELETE requests for this task.
        assertEquals(2, server.requestCount("DELETE /v1/creation-tasks/$running"))
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("确认清空").performClick()
        until { shows("还没有创作任务") }
        assertFalse(done in ids())
    }

    @Test
    fun resultsOpenPreviewOrComparisonAndAreSavedOncePerAccount() {
        signInNewUser()
        val id = seed("image.beauty.v1", image = 0xC08040)
        poll(3)
        val url = task(id).images.single()
        val path = "GET " + url.substringAfter(server.url)
        // The result is downloaded once and inserted into the gallery once, and a further poll
        // must not download it again.
        until { server.requestCount(path) == 1 && gallery().size == 1 }
        poll()
        assertEquals(1, server.requestCount(path))
        rule.onNodeWithText("创作任务").performClick()
        until { hasDescription("预览一键美颜") }
        rule.onNodeWithContentDescription("预览一键美颜").performClick()
        // The preview holds the result URL paired with false.
        until { model.preview == listOf(url) to false }
        rule.onNodeWithContentDescription("作品操作").performClick()
        rule.onNodeWithText("保存").performClick()
        until { model.message == "已保存到相册" }
        assertEquals("Pictures/BBQB", gallery().last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // Opening the same result from the tool page shows the comparison view instead of the
        // plain preview.
        onUi { model.preview = null; model.sheet = null; model.openTool(tool("one-tap-beauty")) }
        scrollTo("创作任务")
        rule.onNodeWithContentDescription("预览一键美颜").performClick()
        until { shows("效果") && shows("原图") }
        assertEquals(id, model.comparisonTask!!.id)
    }

    @Test
    fun toolPageTurnsAResultIntoLiveRegeneratesAndClearsItsFinishedTasks() {
        signInNewUser()
        val done = seed("image.generate.v1", image = 0x40A0C0)
        poll(3)
        val t = tool("ai-generate")
        onUi { model.openTool(t); model.updateField(t.id, "prompt", "烤玉米") }
        tap("图片转Live")
        // Accepts the consent dialog that precedes the live submission.
        rule.onNodeWithText("同意").performClick()
        until { server.lastSubmission?.fields?.get("workflowId") == "video.image-to-live.v1" && model.submitting[t.id] != true }
        val live = server.lastSubmission!!
        assertEquals("/v1/workflow-tasks", live.path)
        assertEquals("generatedImageToLive", JSONObject(live.fields["parameters"]!!).getString("submissionStep"))
        assertEquals(listOf("images"), live.parts.map { it.name })
        tap("重新生成")
        until { server.lastSubmission!!.fields["prompt"] == "烤玉米" && model.tasks.count { it.workflow == t.workflow } == 2 }
        tap("全清")
        until { done !in ids() && !model.busy }
        // Clearing from the tool page deletes only the finished task, and the regenerated task
        // stays active.
        assertEquals(1, server.requestCount("DELETE /v1/creation-tasks/$done"))
        assertTrue(model.tasks.single { it.workflow == t.workflow }.active)
    }

    @Test
    fun deleteTaskDropsLocalTasksOnTheDeviceAndServerTasksOnTheServer() {
        signInNewUser()
        val done = seed("image.generate.v1")
        poll(3)
        local("local-a" to "success")
        poll()
        act { model.deleteTask(task("local-a")) }
        // A local delete rewrites the stored list to an empty array and sends no DELETE to the
        // server.
        assertEquals("[]", prefs().getString("local.tasks." + model.user!!.text("id"), ""))
        assertEquals(setOf(done), ids())
        assertEquals(0, server.requestCount("DELETE /v1/creation-tasks/local-a"))
        val finished = task(done)
        act { model.deleteTask(finished) }
        assertEquals(1, server.requestCount("DELETE /v1/creation-tasks/$done"))
        assertTrue(model.tasks.isEmpty())
        // Deleting a task that is already gone reports "任务不存在" and leaves no pending paid
        // cancellation.
        act { model.deleteTask(finished) }
        assertEquals("任务不存在", model.message)
        assertNull(model.pendingPaidCancellation)
    }

    @Test
    fun clearFinishedTasksKeepsActiveServerAndLocalTasks() {
        signInNewUser()
        seed("image.generate.v1")
        poll(3)
        val running = seed("image.generate.v1")
        local("local-done" to "success", "local-busy" to "running")
        poll()
        // Two server tasks plus two local tasks make four.
        assertEquals(4, model.tasks.size)
        act { model.clearFinishedTasks() }
        assertEquals(setOf(running, "local-busy"), ids())
        assertTrue(prefs().getString("local.tasks." + model.user!!.text("id"), "")!!.contains("local-busy"))
        assertFalse(prefs().getString("local.tasks." + model.user!!.text("id"), "")!!.contains("local-done"))
    }

    @Test
    fun loadTasksSelectsTheNewestAlignResultUnlessThePickIsStillThere() {
        signInNewUser()
        val t = tool("motion-transfer")
        val older = seed(t.workflow, "align", 0x101010, "/v1/workflow-tasks")
        val newer = seed(t.workflow, "align", 0x202020, "/v1/workflow-tasks")
        poll(3)
        // Reads the field on every call, so each assertion sees the current selection.
        val selected = { model.fields["${t.id}:selectedResult"] }
        assertEquals(task(newer).images[0], selected())
        onUi { model.openTool(t) }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("选择对齐图"))
        // The second thumbnail is the older result, so clicking it replaces the automatic pick.
        rule.onAllNodesWithContentDescription("选择对齐图")[1].performClick()
        assertEquals(task(older).images[0], selected())
        poll()
        // A poll keeps the user's pick while its task exists. After that task is deleted, the next
        // poll falls back to the newest result.
        assertEquals(task(older).images[0], selected())
        act { model.deleteTask(task(older)) }
        poll()
        assertEquals(task(newer).images[0], selected())
    }

    @Test
    fun loadMoreStopsOfferingPagesAtFiveHundredTasks() {
        signInNewUser()
        repeat(501) { seed("image.beauty.v1") }
        poll()
        assertTrue(model.hasMoreTasks && model.taskTotal == 501)
        // Ten load-more calls are more than enough, yet the list stops at 500 of the 501 tasks.
        repeat(10) { act { model.loadMoreTasks() } }
        assertEquals(500, model.taskLimit)
        assertEquals(500, model.tasks.size)
        assertFalse(model.hasMoreTasks)
    }
}
