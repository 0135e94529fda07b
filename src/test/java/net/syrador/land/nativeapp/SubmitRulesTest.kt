/*
 * Tests for the submission rules of creation tools, plus top-level AppTestBase helpers that the
 * other test classes share. act runs a block on the UI thread and waits until model.busy is false,
 * and poll repeats loadTasks through act. seed posts a task straight to the server with the user's
 * token, bypassing the UI. The tests cover sign-in and consent gates, the form fields a submission
 * sends, local video-to-live conversion, checks that stop a request, one request per image, reuse
 * of request ids on retry, and fetching a download again after it is cut off.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.syrador.land.stubs.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The wait assumes the action sets busy while it runs, so it returns once that flag is cleared.
 */
fun AppTestBase.act(f: () -> Unit) { onUi(f); until { !model.busy } }
/**
 * Each loadTasks call finishes before the next one starts.
 */
fun AppTestBase.poll(times: Int = 1) = repeat(times) { act { model.action { model.loadTasks() } } }
fun AppTestBase.tool(id: String) = model.catalog.tools.first { it.id == id }
/**
 * By default writes a 16×16 PNG whose colour comes from the name's hash, so different names give
 * different bytes. An existing file with the same name is overwritten.
 */
fun AppTestBase.file(name: String, bytes: ByteArray = StubServer.png(16, 16, name.hashCode())): Uri =
    Uri.fromFile(File(rule.activity.cacheDir, name).apply { writeBytes(bytes) })
/**
 * The app's preferences file, where the local task lists and the consent flag below are stored.
 */
fun AppTestBase.prefs() = rule.activity.getSharedPreferences("native_park", Context.MODE_PRIVATE)
fun AppTestBase.scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
/**
 * Scrolls the scrollable container to the text, then clicks the last match because the same text
 * can appear more than once.
 */
fun AppTestBase.tap(text: String) {
    scrollTo(text)
    rule.onAllNodesWithText(text).onLast().performClick()
}

/** Puts a task for the signed-in user straight on the stand-in server; returns its id. */
fun AppTestBase.seed(workflow: String, step: String = "", image: Int? = null, path: String = "/v1/ai-template"): String {
    // Sends workflowId and a parameters JSON holding submissionStep, plus one 8×8 PNG in "images"
    // when a colour is given.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("workflowId", workflow)
        .addFormDataPart("parameters", JSONObject().put("submissionStep", step).toString())
    image?.let { body.addFormDataPart("images", "a.png", StubServer.png(8, 8, it).toRequestBody("image/png".toMediaType())) }
    // Sends the signed-in user's bearer token and a random value under StubServer.KEY, so each
    // call creates a separate task.
    val request = Request.Builder().url(AppTestBase.server.url + path).header("Authorization", "Bearer " + model.api.vault.token)
        .header(StubServer.KEY, UUID.randomUUID().toString()).post(body.build()).build()
    // Returns the jobId from the response body, and use closes the response.
    return model.api.client.newCall(request).execute().use { JSONObject(it.body!!.string()).getString("jobId") }
}

@RunWith(AndroidJUnit4::class)
class SubmitRulesTest : AppTestBase() {

    private fun submit(t: Tool, block: String): String {
        // Clears the message first, so the wait below sees only this submission's result.
        onUi { model.message = ""; model.submit(t, t.blocks.first { it.id == block }) }
        until { model.message.isNotEmpty() && model.submitting[t.id] != true }
        return model.message
    }

    @Test
    fun submitAsksSignInThenConsentThenPostsTheCodesFields() {
        until { shows("AI生图") }
        rule.onNodeWithText("AI生图").performClick()
        // The first tap while signed out opens the login sheet, and after sign-in the app returns
        // to the same creation page.
        tap("开始生成")
        until { model.sheet == "login" }
        onUi { model.sheet = null }
        signInNewUser()
        until { model.page == "creation" && model.sheet == null }
        tap("开始生成")
        // A consent dialog comes before the first submission, and after it the empty prompt is
        // reported.
        until { shows("AI 处理提示") }
        rule.onNodeWithText("同意").performClick()
        until { shows("请填写画面描述") }
        val t = tool("ai-generate")
        onUi { model.updateMedia(t.id, t.blocks[0], listOf(file("ref.png"))); model.updateField(t.id, "prompt", "烤串 【图片1】") }
        tap("开始生成")
        until { shows("任务已提交，可以继续创作") && model.tasks.any { it.workflow == t.workflow } }
        val s = server.lastSubmission!!
        assertEquals("/v1/ai-template", s.path)
        // The key is a 36-character UUID with the suffix "-1", the per-image index used for split
        // requests.
        assertTrue(s.key!!, s.key!!.matches(Regex("[0-9a-f-]{36}-1")))
        assertEquals(listOf("image.generate.v1", "ai_generate", "烤串 【图片1】", ""), listOf("workflowId", "templateId", "prompt", "story").map { s.fields[it] })
        // Settings are joined as key=value pairs separated by semicolons.
        assertEquals("image_model=banana2;ratio=auto;resolution=1K;quantity=1", s.fields["taskSummary"])
        val p = JSONObject(s.fields["parameters"]!!)
        assertEquals("generate", p.getString("submissionStep"))
        // imageGroups maps the references block to image number 1, and no video groups are sent.
        assertEquals("[1]", JSONObject(p.getString("imageGroups")).getJSONArray("references").toString())
        assertEquals(0, JSONObject(p.getString("videoGroups")).length())
        assertEquals("image:1", JSONObject(p.getString("assetReferences")).getString("【图片1】"))
        // The reference PNG is uploaded as one "images" part typed image/jpeg.
        assertEquals(listOf("images" to "image/jpeg"), s.parts.map { it.name to it.type })
    }

    @Test
    fun localVideoToLiveSavesAThreeSecondClipAndMotionPhotoForTheOwner() {
        val samples = ByteArray(4096) { it.toByte() }
        val video = file("clip.mp4", samples)
        // The 4096 bytes become the samples of the only video track, so the clip cut from it is
        // non-empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(rule.activity, video), MediaFormat.createVideoFormat("video/avc", 8, 8), samples)
        ShadowMediaMetadataRetriever.addFrame(rule.activity, video, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val t = tool("video-to-live")
        until { shows("AI生图") }
        onUi { model.openTool(t); model.updateMedia(t.id, t.blocks[0], listOf(video)) }
        tap("开始转换")
        until { shows("本机转换完成，请在任务中查看和保存") }
        // No user is signed in, so the local task is stored under the "guest" key.
        val saved = JSONArray(prefs().getString("local.tasks.guest", "[]")).getJSONObject(0)
        assertTrue(saved.getString("id").startsWith("local-") && saved.getString("state") == "success")
        val clip = File(Uri.parse(saved.getString("resultVideoUrl")).path!!).readBytes()
        val photo = File(Uri.parse(saved.getJSONArray("resultImageUrls").getString(0)).path!!).readBytes()
        // The result photo is a JPEG starting FF D8 that ends with the clip bytes and declares
        // MicroVideoOffset equal to the clip length. For a clip of N bytes, the last N bytes of
        // the photo match the clip.
        assertTrue(clip.isNotEmpty() && photo[0] == 0xFF.toByte() && photo[1] == 0xD8.toByte())
        assertTrue(photo.copyOfRange(photo.size - clip.size, photo.size).contentEquals(clip))
        assertTrue(String(photo, Charsets.ISO_8859_1).contains("MicroVideoOffset=\"${clip.size}\""))
        assertEquals(saved.getString("id"), model.tasks.first().id)
    }

    @Test
    fun requiredBlocksAndWorkflowChecksStopTheSubmission() {
        signInNewUser()
        val count = server.submissions.size
        val beauty = tool("one-tap-beauty")
        assertEquals("请先完成上传照片", submit(beauty, "beautify"))
        val edit = tool("local-edit")
        onUi { model.updateMedia(edit.id, edit.blocks[0], listOf(file("src.png"))); model.updateField(edit.id, "prompt", "换成烤串") }
        assertEquals("请先在原图上标记需要修改的区域", submit(edit, "edit"))
        val motion = tool("motion-transfer")
        onUi { model.updateMedia(motion.id, motion.blocks[0], listOf(file("p.png"))); model.updateMedia(motion.id, motion.blocks[1], listOf(file("m.mp4", ByteArray(64)))) }
        // The duration limit depends on orientation: 12 s fails the 3–10 s limit for following the
        // image, and 31 s fails the 3–30 s limit for following the video. With 12 s while
        // following the video, the duration passes and the missing aligned image is reported
        // instead.
        for ((orientation, seconds, expected) in listOf(
            Triple("跟随原图", "12", "跟随原图支持3–10秒动作视频"),
            Triple("跟随视频", "31", "跟随视频支持3–30秒动作视频"),
            Triple("跟随视频", "12", "请先选择动作对齐图"),
        )) {
            onUi { model.updateField(motion.id, "align:characterOrientation", orientation); model.updateField(motion.id, "sourceVideoDuration", seconds) }
            assertEquals(expected, submit(motion, "alignedVideo"))
        }
        assertEquals("请先选择视频对齐帧", submit(motion, "align"))
        val story = tool("ad-short-drama")
        onUi { model.updateField(story.id, "brief", "新品烧烤酱") }
        assertEquals("请先选择生成的分镜图", submit(story, "generateVideo"))
        // None of the rejected checks sent a request.
        assertEquals(count, server.submissions.size)
    }

    @Test
    fun originalImageButtonSendsTheDirectVideoStepWithoutAnAlignedImage() {
        signInNewUser()
        // Sets the consent flag in advance, so no consent dialog interrupts the tap.
        prefs().edit().putBoolean("bbqb.aiDataSharingConsent.v1", true).apply()
        val t = tool("motion-transfer")
        onUi {
            model.openTool(t); model.updateMedia(t.id, t.blocks[0], listOf(file("p.png"))); model.updateMedia(t.id, t.blocks[1], listOf(file("m.mp4", ByteArray(64))))
            model.updateField(t.id, "sourceVideoDuration", "6.2"); model.message = ""
        }
        tap("用原图生视频")
        until { model.message.isNotEmpty() && model.submitting[t.id] != true }
        assertEquals("任务已提交，可以继续创作", model.message)
        val s = server.lastSubmission!!
        assertEquals("directVideo", JSONObject(s.fields["parameters"]!!).getString("submissionStep"))
        // The direct step uploads the image and the video, but no aligned image.
        assertEquals(listOf("images", "videos"), s.parts.map { it.name })
    }

    @Test
    fun singleImageWorkflowSendsOneRequestPerImageUnderOneRequestId() {
        signInNewUser()
        val t = tool("one-tap-beauty")
        onUi { model.updateMedia(t.id, t.blocks[0], listOf(file("a.png"), file("b.png"))) }
        assertEquals("任务已提交，可以继续创作", submit(t, "beautify"))
        // Two images give two requests. Sorting by key puts "-1" first, and both share one base
        // id.
        val sent = server.submissions.takeLast(2).sortedBy { it.key }
        val id = sent[0].key!!.removeSuffix("-1")
        assertEquals(listOf("$id-1", "$id-2"), sent.map { it.key })
        sent.forEach {
            assertEquals(listOf("images"), it.parts.map { part -> part.name })
            // Each split request still lists both photos [1,2] in its parameters.
            assertEquals("[1,2]", JSONObject(JSONObject(it.fields["parameters"]!!).getString("imageGroups")).getJSONArray("photos").toString())
        }
    }

    @Test
    fun retryOfAnUnchangedSubmissionReusesItsRequestId() {
        signInNewUser()
        // Gives away all 10 credits, so the submission fails on the balance.
        act { model.action { model.api.request("/v1/wallet/gifts", "POST", JSONObject().put("recipientId", StubServer.FRIEND).put("amount", 10)) } }
        val t = tool("ai-generate")
        onUi { model.updateField(t.id, "prompt", "烤肉") }
        assertEquals("BBQ币余额不足，请先充值", submit(t, "generate"))
        val first = server.lastSubmission!!.key
        // Resubmitting unchanged content sends the same key, and editing the prompt produces a new
        // one.
        submit(t, "generate")
        assertEquals(first, server.lastSubmission!!.key)
        onUi { model.updateField(t.id, "prompt", "烤鱼") }
        submit(t, "generate")
        assertNotEquals(first, server.lastSubmission!!.key)
    }

    @Test
    fun aSelectedResultCutOffMidDownloadIsFetchedAgain() {
        val bytes = StubServer.png(64, 64, 0x336699)
        val origin = MockWebServer().apply {
            // The first response drops the connection mid-body and the second is complete. The
            // first call must fail, and the second must return the full bytes rather than a
            // truncated copy.
            enqueue(MockResponse().setBody(Buffer().write(bytes)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            enqueue(MockResponse().setBody(Buffer().write(bytes)))
        }
        val url = origin.url("/result.png").toString()
        assertTrue(runCatching { runBlocking { model.submitFile(url) } }.isFailure)
        assertArrayEquals(bytes, runBlocking { model.submitFile(url) }.readBytes())
        origin.shutdown()
    }
}
