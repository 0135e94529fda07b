/*
 * Tests for the creation tool page. They cover numbered block titles, drafts kept per account,
 * fields, media and references surviving a reopen, marks drawn into a JPEG, and motion-transfer
 * frame and duration extraction. They also cover the upload rules of each block kind, clearing
 * derived state when source media changes, and reference labels. Some tests drive the UI through
 * semantics, while others build a one-tool Catalog from inline JSON and call model methods
 * directly.
 */
package net.syrador.land.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ToolPageTest : AppTestBase() {
    /**
     * Writes a 400×300 white PNG into the cache directory and returns its file URI.
     */
    private fun file(name: String): Uri {
        val f = File(rule.activity.cacheDir, name)
        f.outputStream().use { bitmap(Color.WHITE, 400, 300).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    private fun bitmap(color: Int, w: Int = 40, h: Int = 30) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // Shared preferences (drafts, token) outlive a test in this JVM, so each test starts signed out with none.
    private fun near(p: Int, c: Int) = listOf(16, 8, 0).all { Math.abs((p shr it and 255) - (c shr it and 255)) < 48 }

    /**
     * Scrolls the home grid to the title and clicks the first match. It then waits until the
     * creation page shows the tool's first block title.
     */
    private fun open(title: String): Tool {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        rule.onAllNodesWithText(title)[0].performClick()
        until { model.page == "creation" && model.tool?.let { shows(it.blocks[0].title) } == true }
        return model.tool!!
    }

    /**
     * Uses the back dispatcher and waits for the home page with no tool selected.
     */
    private fun back() {
        onUi { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { model.page == "home" && model.selectedToolId == null && shows("一句话生成图片") }
    }

    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * onNode requires exactly one text field on screen.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun openToolListsNumberedBlocksAndRestoresThisAccountsDraft() {
        val phone = signInNewUser()
        until { !model.busy } // the login still loads tasks and resets the tool selection after user is set
        val tool = open("AI生图")
        tool.blocks.forEachIndexed { i, block ->
            scrollTo(block.title)
            val title = rule.onAllNodesWithText(block.title)[0].fetchSemanticsNode().boundsInRoot
            // Each block's number i + 1 must sit to the left of its title, vertically inside the
            // title's bounds.
            assertTrue(block.title, rule.onAllNodesWithText("${i + 1}").fetchSemanticsNodes().any {
                it.boundsInRoot.center.y in title.top..title.bottom && it.boundsInRoot.right <= title.left
            })
        }
        scrollTo("画面描述")
        field("夜市烤串")
        back()
        // Once signed out, the page must not show the account's draft.
        onUi { model.signOut() }
        open("AI生图")
        assertFalse(shows("夜市烤串"))
        back()
        var challenge = ""
        // Signs in again with the same phone through a code and a challenge id, after which the
        // draft returns.
        onUi { model.action { challenge = model.sendCode("phone", phone).text("challengeId") } }
        until { challenge.isNotEmpty() }
        onUi { model.login("phone", phone, server.lastCode(phone)!!, challenge) }
        until { model.user != null && !model.busy }
        open("AI生图")
        until { shows("夜市烤串") }
    }

    @Test
    fun fillToolKeepsFieldsMediaAndReferenceAcrossReopening() {
        val tool = open("AI生图")
        val refs = tool.blocks.first { it.id == "references" }
        val (a, b) = listOf(file("a.png"), file("b.png"))
        onUi { model.updateMedia(tool.id, refs, listOf(a, b)) }
        until { rule.onAllNodesWithText("引用").fetchSemanticsNodes().size == 2 }
        field("烤串")
        // The second "引用" appends 【图片2】 after the prompt, separated by a space.
        rule.onAllNodesWithText("引用")[1].performClick()
        until { model.fields["ai-generate:prompt"] == "烤串 【图片2】" }
        // Removing the first image leaves b, and the prompt keeps the 【图片2】 label.
        rule.onAllNodesWithContentDescription("移除素材")[0].performClick()
        scrollTo("16:9")
        rule.onNodeWithText("16:9").performClick()
        until { model.fields["ai-generate:settings:ratio"] == "16:9" }
        back()
        // Clears the in-memory maps, so reopening must restore the draft from storage.
        onUi { model.fields.clear(); model.media.clear() }
        open("AI生图")
        until { shows("烤串 【图片2】") }
        assertEquals(listOf(b), model.media["ai-generate:references"])
        assertEquals("16:9", model.fields["ai-generate:settings:ratio"])
    }

    @Test
    fun marksOnLocalEditImageBecomeAnnotatedJpegUpload() {
        val tool = open("局部修改")
        onUi { model.updateMedia(tool.id, tool.blocks[0], listOf(file("photo.png"))) }
        until { shows("框选") }
        scrollTo("生成标记图")
        val image = rule.onNodeWithContentDescription("标记修改区域")
        // One tap, one box drag and one brush drag give the summary of one of each.
        image.performTouchInput { click(percentOffset(0.25f, 0.25f)) }
        rule.onNodeWithText("框选").performClick()
        image.performTouchInput { swipe(percentOffset(0.5f, 0.5f), percentOffset(0.8f, 0.8f)) }
        rule.onNodeWithText("涂抹").performClick()
        image.performTouchInput { swipe(percentOffset(0.1f, 0.6f), percentOffset(0.4f, 0.9f)) }
        rule.onNodeWithText("生成标记图").performClick()
        until { model.media["local-edit:annotationOutput"] != null && shows("已生成标记图：标记1处", true) }
        assertEquals("标记1处，框选1处，涂抹1处", model.fields["local-edit:annotationSummary"])
        val out = model.media["local-edit:annotationOutput"]!!.single()
        assertEquals(File(rule.activity.filesDir, "annotation-local-edit.jpg"), File(out.path!!))
        val jpeg = File(out.path!!).readBytes()
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        val marked = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(400, marked.width)
        // The width stays at the source's 400. A pixel in the tapped area is red and the top-right
        // corner stays white.
        assertTrue(near(marked.getPixel(100, 67), Color.RED) && near(marked.getPixel(380, 20), Color.WHITE))
    }

    @Test
    fun motionTransferStoresFramePositionAndDuration() {
        val tool = open("动作迁移")
        val video = Uri.fromFile(File(rule.activity.cacheDir, "dance.mp4").apply { writeBytes(ByteArray(64)) })
        val source = DataSource.toDataSource(rule.activity, video)
        // A duration of 12345 ms is stored as "12.345" seconds and shown as 12.3.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345")
        ShadowMediaMetadataRetriever.addFrame(source, 0, bitmap(Color.RED))
        // The frame at 3,000,000 µs, which is 3 s, is blue, so moving the slider to 3 must extract
        // a blue frame.
        ShadowMediaMetadataRetriever.addFrame(source, 3_000_000, bitmap(Color.BLUE))
        onUi { model.updateMedia(tool.id, tool.blocks.first { it.id == "motion" }, listOf(video)) }
        scrollTo("对齐帧：")
        // Advances the main looper clock so delayed work on the page can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        until { model.fields["motion-transfer:sourceVideoDuration"] == "12.345" }
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        until { model.fields["motion-transfer:framePosition"] == "3.0" && shows("对齐帧：3.0 / 12.3 秒") }
        val frame = model.media["motion-transfer:frameOutput"]!!.single()
        assertTrue(near(BitmapFactory.decodeFile(frame.path).getPixel(5, 5), Color.BLUE))
        scrollTo("视频时长：")
        assertTrue(shows("视频时长：12.3 秒"))
    }

    /**
     * Builds a catalog holding a single tool "t" with the given blocks.
     */
    private fun tool(blocks: String) = Catalog.parse(JSONObject("""{"tools":[{"id":"t","pageBlocks":[$blocks]}]}""")).tools.single()

    private val u = (0..4).map { Uri.parse("file:///x/$it.png") }

    @Test
    fun uploadRulesKeepSingleReplaceCapAndDedupe() {
        val t = tool("""{"id":"one","kind":"imageUpload","maximumCount":1},{"id":"big","kind":"imageUpload","displayStyle":"singleLarge"},
            {"id":"many","kind":"imageUpload","maximumCount":3},{"id":"zero","kind":"videoUpload","maximumCount":0}""")
        val (one, big, many, zero) = t.blocks
        onUi {
            // With a maximum of 1, a new list replaces the old one and keeps its last item, u[2].
            // The singleLarge block keeps u[1] from its two items.
            model.updateMedia("t", one, listOf(u[0])); model.updateMedia("t", one, listOf(u[1], u[2]))
            model.updateMedia("t", big, listOf(u[0], u[1]))
            // [u0,u1] merged with [u1,u2,u3] drops the repeated u1 and is capped at three, giving
            // u0, u1, u2. With a maximum of 0, the first item stays and later picks are ignored.
            model.updateMedia("t", many, listOf(u[0], u[1])); model.updateMedia("t", many, listOf(u[1], u[2], u[3]))
            model.updateMedia("t", zero, listOf(u[0])); model.updateMedia("t", zero, listOf(u[1]))
        }
        assertEquals(listOf(listOf(u[2]), listOf(u[1]), listOf(u[0], u[1], u[2]), listOf(u[0])),
            listOf("one", "big", "many", "zero").map { model.media["t:$it"] })
    }

    @Test
    fun changingSourceMediaClearsItsDerivedState() {
        val (image, video) = tool("""{"id":"i","kind":"imageUpload"},{"id":"v","kind":"videoUpload"}""").blocks
        val annotation = listOf("annotationMarks", "annotationSummary", "annotationOutput")
        val frame = listOf("framePosition", "sourceVideoDuration", "frameOutput")
        // Fills every derived field and output, runs the change, and returns the names still
        // present.
        fun left(change: () -> Unit): List<String> {
            onUi {
                listOf("annotationOutput", "frameOutput").forEach { model.media["t:$it"] = listOf(u[0]) }
                (annotation + frame + "selectedResult").filter { !it.endsWith("Output") }.forEach { model.fields["t:$it"] = "x" }
                change()
            }
            return (annotation + frame + "selectedResult").filter { "t:$it" in model.fields || "t:$it" in model.media }
        }
        // Changing the image clears the annotation state and the selected result but keeps the
        // frame state.
        assertEquals(frame, left { model.updateMedia("t", image, listOf(u[1])) })
        assertEquals(annotation, left { model.updateMedia("t", video, listOf(u[1])) })
        assertEquals(frame, left { model.removeMedia("t", image, u[1]) })
        assertEquals(listOf(u[1]), model.media["t:v"])
        // Removing u[3], which is not in the video list, still clears the frame state, and the
        // video list is unchanged.
        assertEquals(annotation, left { model.removeMedia("t", video, u[3]) })
        assertEquals(listOf(u[1]), model.media["t:v"])
    }

    @Test
    fun referenceLabelsCountPerKindAcrossBlocksAndNeverRepeat() {
        val eco = model.catalog.tools.first { it.id == "ecommerce-model" }
        val (products, models) = eco.blocks
        val clip = Uri.parse("file:///x/clip.mp4")
        onUi {
            model.updateField(eco.id, "prompt", "换装 ")
            model.updateMedia(eco.id, products, listOf(u[0], u[1])); model.updateMedia(eco.id, models, listOf(u[2]))
            // u[2] is the third image across both blocks and gets 【图片3】. Its repeat adds nothing,
            // u[0] gets 【图片1】, and u[4], which is in neither block, adds nothing.
            listOf(u[2], u[2], u[0], u[4]).forEach { model.insertReference(eco, it) }
        }
        assertEquals("换装 【图片3】 【图片1】", model.fields["ecommerce-model:prompt"])
        val story = tool("""{"id":"m","kind":"mixedUpload"},{"id":"s","kind":"story"}""")
        // Images and videos are counted separately, so the clip, the second video in the block,
        // gets 【视频2】.
        onUi { model.updateMedia("t", story.blocks[0], listOf(u[0], Uri.parse("file:///x/a.mp4"), clip)); model.insertReference(story, clip) }
        assertEquals("【视频2】", model.fields["t:s"])
    }
}
