/*
 * Checks three pieces of the creation-park logic against fixed inputs: how Catalog.parse fills in
 * missing or legacy fields, how tasksForBlock assigns tasks to a tool's blocks by workflow and
 * submission step, and how SubmissionProtocol turns a tool and form values into a template id, a
 * parameter map and a summary string. The first test builds its catalogs inline. The other two
 * look up tools in the catalog bundled under src/main/assets, so renaming a tool or block id there
 * breaks them.
 */
package net.syrador.land.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ToolRulesTest {
    /**
     * Parsed once per test instance from a path relative to the working directory and keyed by
     * tool id. The last two tests rely on it.
     */
    private val bundled = Catalog.parse(JSONObject(File("src/main/assets/catalog.json").readText())).tools.associateBy { it.id }

    @Test
    fun catalogParseFallsBackForMissingFields() {
        // Uses the legacy "serverVersion" and "templates" keys instead of "version" and "tools".
        // It mixes entries that have defaults, an explicit null title, isEnabled false and deleted
        // true.
        val c = Catalog.parse(JSONObject("""{"serverVersion":7,"templates":[
            {"id":"b","sortOrder":5,"pageBlocks":[{"id":"k","options":[{"id":"o","values":["","x","y"]},{"id":"p","values":["x","y"],"defaultValue":"y"}]}]},
            {"id":"a","title":null,"coverFileName":"a.webp"},{"id":"off","isEnabled":false},{"id":"gone","deleted":true},
            {"id":"c","sortOrder":-1,"coverImageURL":"https://c/c.png","pageBlocks":[{"id":"u","maximumCount":3,"layout":{"columns":2}}]}]}"""))
        assertEquals(7, c.version)
        // The disabled and deleted entries are expected to vanish. Order follows sortOrder: c
        // (-1), then a (no sortOrder), then b (5).
        assertEquals(listOf("c", "a", "b"), c.tools.map { it.id })
        val (first, a, b) = c.tools
        assertEquals("", a.title)
        // A bare coverFileName is expected to resolve into the bundled tool-card-images asset
        // folder, while a coverImageURL is kept as given.
        assertEquals("file:///android_asset/tool-card-images/a.webp", a.cover)
        assertEquals("https://c/c.png", first.cover)
        assertEquals(3 to 2, first.blocks[0].let { it.maximum to it.columns })
        val block = b.blocks.single()
        // A block with neither maximumCount nor layout is expected to fall back to a maximum of 14
        // and 0 columns.
        assertEquals(14 to 0, block.maximum to block.columns)
        assertNull(block.action)
        // Empty strings are dropped from option values.
        assertEquals(listOf(listOf("x", "y"), listOf("x", "y")), block.options.map { it.values })
        // Option o has no defaultValue, so it takes its first remaining value "x", while p keeps
        // its explicit "y".
        assertEquals(listOf("x", "y"), block.options.map { it.default })
        // When both key sets are present, "version" and "tools" win over "serverVersion" and
        // "templates".
        val both = Catalog.parse(JSONObject("""{"version":3,"serverVersion":7,"tools":[{"id":"t"}],"templates":[{"id":"x"}]}"""))
        assertEquals(3 to listOf("t"), both.version to both.tools.map { it.id })
        val empty = Catalog.parse(JSONObject("{}"))
        assertEquals(0 to 0, empty.version to empty.tools.size)
    }

    @Test
    fun tasksForBlockMatchesTheSubmissionStep() {
        // Each task id is "workflow/step", so the expected lists show directly which tasks
        // matched. A null step leaves out the parameters object entirely.
        val tasks = listOf("video.motion-transfer.v1" to "align", "video.motion-transfer.v1" to "alignedVideo", "video.motion-transfer.v1" to null,
            "video.story-production.v1" to "generateScript", "video.story-production.v1" to "generateStoryboard",
            "video.story-production.v1" to "generateVideo", "image.generate.v1" to null).map { (workflow, step) ->
            CreationTask.parse(JSONObject().put("id", "$workflow/$step").put("workflowId", workflow)
                .apply { if (step != null) put("parameters", JSONObject().put("submissionStep", step)) })
        }
        fun ids(tool: String, block: String) = bundled.getValue(tool).let { t -> tasksForBlock(t, t.blocks.first { it.id == block }, tasks).map { it.id } }
        // The motion-transfer "tasks" block takes the alignedVideo and step-less tasks, while the
        // align task goes only to "alignResults".
        assertEquals(listOf("video.motion-transfer.v1/alignedVideo", "video.motion-transfer.v1/null"), ids("motion-transfer", "tasks"))
        assertEquals(listOf("video.motion-transfer.v1/align"), ids("motion-transfer", "alignResults"))
        assertEquals(listOf("video.story-production.v1/generateStoryboard"), ids("ad-short-drama", "storyboardTasks"))
        assertEquals(listOf("video.story-production.v1/generateVideo"), ids("ad-short-drama", "tasks"))
        assertEquals(listOf("image.generate.v1/null"), ids("ai-generate", "tasks"))
    }

    @Test
    fun submissionProtocolMapsTemplateParametersAndSummary() {
        val recreation = bundled.getValue("photo-recreation")
        assertEquals("ai_generate", SubmissionProtocol.templateId(bundled.getValue("ai-generate")))
        assertEquals("photo_recreation", SubmissionProtocol.templateId(recreation))
        assertEquals("motion-transfer", SubmissionProtocol.templateId(bundled.getValue("motion-transfer")))
        // Caller values are kept, submissionStep is added, and photo-recreation also gets a mode
        // chosen from the step: samePhoto gives 生成同款, and expandPhoto gives 扩展生图 on the next line.
        assertEquals(mapOf("ratio" to "1:1", "submissionStep" to "samePhoto", "mode" to "生成同款"),
            SubmissionProtocol.parameters(recreation, "samePhoto", mapOf("ratio" to "1:1")))
        assertEquals("扩展生图", SubmissionProtocol.parameters(recreation, "expandPhoto", emptyMap())["mode"])
        assertEquals(mapOf("submissionStep" to "generate"), SubmissionProtocol.parameters(bundled.getValue("ai-generate"), "generate", emptyMap()))
        // Display labels become codes in key order, and "prompt" is left out. The expected
        // mappings include "?" to natural, "2k" to 2K, 原图 to auto, and 3张 to 3.
        assertEquals("image_model=gpt25_fast;hd_mode=natural;beauty_level=medium_retouch;mode=expand;resolution=2K;ratio=auto;quantity=3",
            SubmissionProtocol.summary(linkedMapOf("imageModel" to "G2.5快", "hdMode" to "?", "beautyLevel" to "中P", "mode" to "扩展生图",
                "resolution" to "2k", "ratio" to "原图", "quantity" to "3张", "prompt" to "x")))
        // An empty beautyLevel is expected as light_retouch, and a bare 张 as quantity 1.
        assertEquals("image_model=banana2;hd_mode=old_photo_colorize;beauty_level=light_retouch;mode=same_style;ratio=16:9;quantity=1",
            SubmissionProtocol.summary(linkedMapOf("imageModel" to "Banana2", "hdMode" to "老照片修复上色", "beautyLevel" to "",
                "mode" to "生成同款", "ratio" to "16:9", "quantity" to "张")))
    }
}
