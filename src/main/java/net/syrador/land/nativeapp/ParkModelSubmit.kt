/*
 * Checks a tool's form state, builds one backend submission from it and posts it as one or more
 * multipart requests. runSubmit checks required blocks, collects option values, derives the step,
 * prompt and story, then numbers each selected image, video and file across the upload blocks.
 * Workflow and step checks then add extra uploads or stop with a message. A SHA-256 fingerprint of
 * the payload keys a request id kept in prefs, and the requests run concurrently while
 * recordAccepted tracks acceptance. The finally block releases the gate on every exit, and errors
 * go to handle instead of being thrown.
 */
package net.syrador.land.nativeapp

import android.net.Uri
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The caller is expected to hold gate. Results are applied only while the model's owner still
 * equals submissionOwner; if it has changed, prefs, message and script state are left alone.
 */
internal suspend fun ParkModel.runSubmit(tool: Tool, block: Block, gate: String, submissionOwner: String) {
    try {
        try {
            // Upload kinds need at least one selected item and prompt or story kinds need
            // non-blank text; other required kinds pass unchecked. The first failing block stops
            // the submission, and its title is shown.
            tool.blocks.filter { it.required }.forEach {
                if (it.kind.endsWith("Upload") && (media["${tool.id}:${it.id}"] ?: emptyList()).isEmpty()) {
                    throw IllegalStateException("请先完成${it.title}")
                }
                if (it.kind in setOf("prompt", "story") && fields["${tool.id}:${it.id}"].isNullOrBlank()) {
                    throw IllegalStateException("请填写${it.title}")
                }
            }
            val parameters = mutableMapOf<String, String>()
            // Option values are keyed toolId:blockId:optionId, with the option default when the
            // field is absent. Equal option ids in two blocks share one key, and the later block
            // wins.
            tool.blocks.forEach { spec ->
                spec.options.forEach {
                    parameters[it.id] = fields["${tool.id}:${spec.id}:${it.id}"] ?: it.default
                }
            }
            val action = block.action
            // A kind other than "submit" is the step a button set for this request (the motion-transfer
            // pair); otherwise the step falls back to the block id when the action's step is missing or blank.
            val step = block.kind.takeIf { it != "submit" } ?: action?.text("step")?.ifBlank { block.id } ?: block.id
            // Parameters from the action override the protocol's values, and a stored source video
            // duration then overrides both.
            val requestParameters = SubmissionProtocol.parameters(tool, step, parameters).toMutableMap()
            action?.optJSONObject("parameters")?.let { extra -> extra.keys().forEach { requestParameters[it] = extra.text(it) } }
            fields["${tool.id}:sourceVideoDuration"]?.let { requestParameters["sourceVideoDuration"] = it }
            // Blocks are joined with a newline even when empty, so two blank prompt blocks give a
            // lone newline; the prompt is trimmed only when sent.
            val prompt = tool.blocks.filter { it.kind == "prompt" }.joinToString("\n") { fields["${tool.id}:${it.id}"].orEmpty() }
            val draftStory = tool.blocks.filter { it.kind == "story" }.joinToString("\n") { fields["${tool.id}:${it.id}"].orEmpty() }
            val scriptDraft = tool.blocks.firstOrNull { it.kind == "scriptEditor" }
                ?.let { fields["${tool.id}:${it.id}"] }
                .orEmpty()
            // A non-blank script editor text takes precedence over the story blocks.
            val story = if (step == "generateScript") {
                ""
            } else {
                // Reached only for steps other than generateScript, which always send an empty
                // story and so match markers against the prompt alone.
                scriptDraft.ifBlank { draftStory }.trim()
            }

            // Counters start at 1 and run across all upload blocks in block order, then selection
            // order. Two images in block A and one in block B give A -> [1, 2] and B -> [3]. Files
            // get no group.
            val imageGroups = mutableMapOf<String, MutableList<Int>>()
            val videoGroups = mutableMapOf<String, MutableList<Int>>()
            val assetReferences = mutableMapOf<String, String>()
            var imageIndex = 0
            var videoIndex = 0
            var fileIndex = 0
            val uploads = mutableListOf<Pair<String, Uri>>()
            tool.blocks.filter { it.kind.endsWith("Upload") }.forEach { block ->
                val selectedMedia = media["${tool.id}:${block.id}"].orEmpty()
                selectedMedia.forEach { uri ->
                    val mimeType = api.mimeType(uri)
                    // The MIME type picks the form field. A marker is recorded only if it appears
                    // in the prompt or story, mapped to kind:index; the second image maps to
                    // "image:2".
                    val type = when {
                        mimeType.startsWith("image/") -> {
                            val reference = "【图片${++imageIndex}】"
                            if (prompt.contains(reference) || story.contains(reference)) assetReferences[reference] = "image:$imageIndex"
                            imageGroups.getOrPut(block.id) { mutableListOf() }.add(imageIndex)
                            "images"
                        }
                        mimeType.startsWith("video/") -> {
                            val reference = "【视频${++videoIndex}】"
                            if (prompt.contains(reference) || story.contains(reference)) assetReferences[reference] = "video:$videoIndex"
                            videoGroups.getOrPut(block.id) { mutableListOf() }.add(videoIndex)
                            "videos"
                        }
                        else -> {
                            val reference = "【素材${++fileIndex}】"
                            if (prompt.contains(reference) || story.contains(reference)) assetReferences[reference] = "file:$fileIndex"
                            "files"
                        }
                    }
                    uploads.add(type to uri)
                }
            }
            // This download is appended after the counting loop, so it gets no index, group or
            // marker.
            if (tool.workflow == "video.image-to-live.v1") {
                block.action?.text("sourceResultURL")?.takeIf { it.isNotBlank() }?.let { resultURL ->
                    uploads.add("images" to downloadMedia(application, this, resultURL, false, true))
                }
            }
            if (tool.workflow == "image.local-edit.v1" && media["${tool.id}:annotationOutput"].isNullOrEmpty()) {
                throw IllegalStateException("请先在原图上标记需要修改的区域")
            }
            if (
                tool.workflow == "video.motion-transfer.v1" &&
                step != "align"
            ) {
                // A missing or unparsable duration counts as 0.0 and fails the 3-second minimum.
                // The upper limit is 10 seconds when followsImage, otherwise 30; 12.5 seconds
                // passes only without it.
                val duration = requestParameters["sourceVideoDuration"]?.toDoubleOrNull() ?: 0.0
                val followsImage = requestParameters["characterOrientation"] == "跟随原图"
                if (duration < 3.0 || duration > (if (followsImage) 10.0 else 30.0)) {
                    throw IllegalStateException(if (followsImage) "跟随原图支持3–10秒动作视频" else "跟随视频支持3–30秒动作视频")
                }
            }
            if (tool.workflow == "image.local-edit.v1") {
                media["${tool.id}:annotationOutput"].orEmpty().forEach { uploads.add("annotatedImages" to it) }
            }
            // The first chosen frame is appended and takes the next image index under
            // selectedFrame; after two uploaded images it becomes image 3.
            if (step == "align") {
                val alignedFrame = media["${tool.id}:frameOutput"]?.firstOrNull()
                    ?: throw IllegalStateException("请先选择视频对齐帧")
                uploads.add("images" to alignedFrame)
                imageIndex += 1
                imageGroups["selectedFrame"] = mutableListOf(imageIndex)
            }
            if (
                step in setOf("alignedVideo", "generateVideo") &&
                tool.workflow in setOf("video.motion-transfer.v1", "video.story-production.v1")
            ) {
                // The stored selection is turned into a file by submitFile on the IO dispatcher
                // and then gets the next image index, like the aligned frame.
                val selectedResult = fields["${tool.id}:selectedResult"].orEmpty()
                if (selectedResult.isBlank()) {
                    throw IllegalStateException(if (step == "alignedVideo") "请先选择动作对齐图" else "请先选择生成的分镜图")
                }
                uploads.add(
                    "images" to Uri.fromFile(
                        withContext(Dispatchers.IO) {
                            submitFile(selectedResult)
                        },
                    ),
                )
                imageIndex += 1
                imageGroups[if (step == "alignedVideo") "alignedResult" else "storyboard"] = mutableListOf(imageIndex)
            }
            // These are serialized only after every image has been counted, and before
            // requestParameters is frozen into textFields.
            requestParameters["imageGroups"] = JSONObject(imageGroups).toString()
            requestParameters["videoGroups"] = JSONObject(videoGroups).toString()
            requestParameters["assetReferences"] = JSONObject(assetReferences).toString()
            val defaultEndpoint = when {
                tool.workflow == "image.local-edit.v1" -> "/v1/ai-edit"
                tool.workflow.startsWith("video.") || tool.workflow == "image.director.photo-recreation.v1" ->
                    "/v1/workflow-tasks"
                else -> "/v1/ai-template"
            }
            // An endpoint from the action is used only if it is one of the three known paths; any
            // other value falls back to the workflow default.
            val requestedEndpoint = action?.text("endpoint")
                ?.takeIf { it in setOf("/v1/ai-edit", "/v1/workflow-tasks", "/v1/ai-template") }
                ?: defaultEndpoint
            val textFields = mutableMapOf<String, Any?>(
                "workflowId" to tool.workflow,
                "templateId" to SubmissionProtocol.templateId(tool),
                "prompt" to prompt.trim(),
                "story" to story,
                "parameters" to JSONObject(requestParameters).toString(),
                "taskSummary" to SubmissionProtocol.summary(requestParameters),
            )
            if (tool.workflow == "image.local-edit.v1") textFields["annotationSummary"] = fields["${tool.id}:annotationSummary"].orEmpty()
            // File Uris contribute their modification time, so re-saving a file at the same path
            // changes the fingerprint; other schemes contribute 0.
            val uploadFingerprint = uploads.map { (_, uri) ->
                if (uri.scheme == "file") java.io.File(uri.path.orEmpty()).lastModified() else 0L
            }
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(
                "$textFields$uploads$uploadFingerprint${block.id}".toByteArray(),
            ).joinToString("") { "%02x".format(it) }
            // An identical pending submission reuses its stored request id.
            val fingerprintKey = "pending.$owner.$fingerprint"
            // The id is stored before posting. A failed submission leaves it stored, so a retry
            // with the same payload reuses it. Each request sends the id with a 1-based suffix.
            val requestId = prefs.getString(fingerprintKey, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(fingerprintKey, it).apply() }
            // For these workflows each image upload becomes its own request and non-image uploads
            // are dropped. Otherwise a single request carries everything, so the empty check below
            // can fire only for these workflows.
            val needsSingleImageRequest = tool.workflow in setOf("image.beauty.v1", "image.hd.v1", "video.image-to-live.v1")
            val imageRequests = if (!needsSingleImageRequest) listOf(uploads.toList()) else uploads
                .filter { it.first == "images" }.map { listOf(it) }
            if (imageRequests.isEmpty()) throw IllegalStateException("请先选择图片")
            // The pending marker and the cleared editor are set before posting; the catch block
            // undoes the marker if it is still in place.
            if (tool.workflow == "video.story-production.v1" && step == "generateScript") {
                scriptSubmissionGates[tool.id] = gate
                scriptJobs[tool.id] = "pending-$gate"
                tool.blocks.firstOrNull { it.kind == "scriptEditor" }?.let { updateField(tool.id, it.id, "") }
            }

            // Once every request has been accepted, the pending entry is cleared and the gate released.
            fun recordAccepted(
                submissionOwner: String,
                step: String,
                tool: Tool,
                gate: String,
                acceptedRequests: MutableSet<String>,
                imageRequests: List<List<Pair<String, Uri>>>,
                fingerprintKey: String,
                requestKey: String,
                jobId: String = "",
            ) {
                if (owner == submissionOwner) {
                    // The job id is kept only if this gate is still the tool's script gate and the
                    // response carried one.
                    if (step == "generateScript" && scriptSubmissionGates[tool.id] == gate && jobId.isNotBlank()) {
                        scriptJobs[tool.id] = jobId
                        saveDraft(tool.id)
                    }
                    acceptedRequests.add(requestKey)
                    // With three single-image requests, the third acceptance removes the
                    // fingerprint entry and releases the gate, even if the model has not yet seen
                    // the results.
                    if (acceptedRequests.size == imageRequests.size) {
                        prefs.edit().remove(fingerprintKey).apply()
                        releaseGate(tool, gate)
                    }
                }
            }

            val acceptedRequests = mutableSetOf<String>()
            // supervisorScope keeps one failing request from cancelling the others, and
            // runCatching turns each outcome into a Result. awaitAll returns them in request
            // order.
            val results = supervisorScope {
                imageRequests.mapIndexed { requestIndex, requestMedia ->
                    async {
                        runCatching {
                            api.postJson(
                                requestedEndpoint,
                                textFields,
                                requestMedia,
                                "$requestId-${requestIndex + 1}",
                            ).also {
                                recordAccepted(
                                    submissionOwner,
                                    step,
                                    tool,
                                    gate,
                                    acceptedRequests,
                                    imageRequests,
                                    fingerprintKey,
                                    "$requestId-${requestIndex + 1}",
                                    it.text("jobId"),
                                )
                            }
                        }
                    }
                }.awaitAll()
            }
            if (owner == submissionOwner) {
                // The earliest failure in request order goes to the outer catch even if others
                // were accepted; the fingerprint entry then stays unless every request was
                // accepted.
                val firstFailure = results.firstNotNullOfOrNull { it.exceptionOrNull() }
                if (firstFailure != null) throw firstFailure
                // Reached only when all requests succeeded, so this is the last request's JSON.
                val response = results.lastOrNull()?.getOrNull() ?: JSONObject()
                prefs.edit().remove(fingerprintKey).apply()
                releaseGate(tool, gate)
                if (
                    step == "generateScript" &&
                    scriptSubmissionGates[tool.id] == gate
                ) {
                    response.text("jobId")?.takeIf { it.isNotEmpty() }?.let { scriptJobs[tool.id] = it }
                    saveDraft(tool.id)
                }
                message = "任务已提交，可以继续创作"
                // Refresh failures are ignored, so they cannot turn an accepted submission into an
                // error.
                runCatching { loadTasks(); loadAccount() }
            }
        } catch (error: Exception) {
            // Only this gate's own pending marker is cleared; a real job id stored by
            // recordAccepted is kept.
            if (scriptJobs[tool.id] == "pending-$gate") {
                scriptJobs.remove(tool.id)
                saveDraft(tool.id)
            }
            handle(error)
        }
    } finally { releaseGate(tool, gate) }
}
