/*
 * Composables for the input blocks of a tool page, all tied to the shared maps in ParkModel.
 * Picked files live in model.media under "toolId:blockId" or an output name such as
 * "toolId:annotationOutput". Choices live in model.fields and are written through updateField.
 * Every block reads those maps on each recomposition, so a value stored by one block (an upload, a
 * chosen result) shows up in any block that reads the same key. The frame picker and the
 * annotation block decode and write bitmaps on Dispatchers.IO and hand back a local file URI as
 * the tool's output.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Picked files of an upload block: thumbnails with remove and "引用", plus an add tile while room is left. */
@Composable
internal fun UploadBlock(model: ParkModel, tool: Tool, block: Block) {
    val context = LocalContext.current
    // Files are stored per tool and block under "toolId:blockId". A missing entry reads as an
    // empty list.
    val items = model.media["${tool.id}:${block.id}"].orEmpty()
    // mixedUpload accepts images and videos. videoUpload blocks, and any block styled
    // motionFramePicker, accept only videos. Every other kind accepts images.
    val types = when {
        block.kind == "mixedUpload" -> arrayOf("image/*", "video/*")
        block.kind == "videoUpload" || block.style == "motionFramePicker" -> arrayOf("video/*")
        else -> arrayOf("image/*")
    }
    // OpenMultipleDocuments returns an empty list when cancelled, and the model is not touched
    // then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        if (it.isNotEmpty()) model.updateMedia(tool.id, block, it)
    }
    // The reference button appears only when the tool has a prompt or story block to insert the
    // reference into.
    val canReference = tool.blocks.any { it.kind == "prompt" || it.kind == "story" }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { uri ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).background(sage.copy(alpha = 0.17f))) {
                    // A file counts as a video if the resolver reports a "video/" MIME type, or
                    // always in a videoUpload block. There, a file whose type cannot be resolved
                    // still gets the camera icon instead of an image load.
                    if (context.contentResolver.getType(uri)?.startsWith("video/") == true || block.kind == "videoUpload") {
                        Icon(Icons.Rounded.Videocam, "视频", Modifier.align(Alignment.Center).size(32.dp), tint = forest)
                    } else {
                        AsyncImage(uri, block.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    IconButton(
                        { model.removeMedia(tool.id, block, uri) },
                        Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).background(Color.White.copy(alpha = 0.85f), CircleShape),
                        content = ComposableSingletonsParkUiKt.removeMaterialIcon
                    )
                }
                if (canReference) TextButton(
                    { model.insertReference(tool, uri) },
                    Modifier.height(28.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    content = ComposableSingletonsParkUiKt.referenceLabel
                )
            }
        }
        // The add tile stays while fewer than maximum files are picked, e.g. maximum 3 with 3
        // files hides it. maximum is raised to at least 1, so a block with 0 still offers one
        // slot.
        if (items.size < block.maximum.coerceAtLeast(1)) Column(
            Modifier.size(84.dp).background(Color.White.copy(alpha = 0.72f), RoundedCornerShape(12.dp))
                .border(1.dp, line, RoundedCornerShape(12.dp)).clickable { picker.launch(types) },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Rounded.Add, null, tint = forest)
            // Two types give the mixed label. Otherwise the label follows the single type.
            Text(if (types.size > 1) "添加素材" else if (types[0] == "video/*") "添加视频" else "添加图片", color = muted, fontSize = 11.sp)
        }
    }
}

/** Video position slider; the frame at the chosen second becomes the tool's frameOutput. */
@Composable
internal fun FramePickerBlock(model: ParkModel, tool: Tool, block: Block) {
    val context = LocalContext.current
    // The block's own media is checked first, then each videoUpload block in order. The first one
    // with a file supplies the source, and only its first file is used.
    val source = (listOf(block) + tool.blocks.filter { it.kind == "videoUpload" })
        .firstNotNullOfOrNull { model.media["${tool.id}:${it.id}"]?.firstOrNull() }
    // Without a video, only a hint is shown, with no slider and no extraction.
    if (source == null) {
        Text("上传视频后拖动选择对齐帧", color = muted, fontSize = 12.sp)
        return
    }
    // All three states are keyed by the source URI. Picking another video resets the duration and
    // the frame, and re-reads the stored framePosition. A missing or non-numeric value starts at 0
    // seconds.
    val position = remember(source) { mutableFloatStateOf(model.fields["${tool.id}:framePosition"]?.toFloatOrNull() ?: 0f) }
    val duration = remember(source) { mutableFloatStateOf(0f) }
    val frame = remember(source) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(source, position.floatValue) {
        // Waits for the slider to settle; a newer position cancels this extraction.
        delay(250)
        FramePickerJob(position, source, context, tool, model, duration, frame).run()
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        frame.value?.let {
            Image(
                it.asImageBitmap(), "对齐帧",
                Modifier.fillMaxWidth().aspectRatio(it.width.toFloat() / it.height.coerceAtLeast(1)).clip(RoundedCornerShape(12.dp))
            )
        }
        // The duration stays 0 until the first extraction reads it, so the range is held at least
        // 0..0.1 to stay non-empty. A 12.5 s video then gives 0..12.5.
        Slider(
            position.floatValue,
            { position.floatValue = it },
            valueRange = 0f..duration.floatValue.coerceAtLeast(0.1f),
            colors = SliderDefaults.colors(thumbColor = forest, activeTrackColor = forest, inactiveTrackColor = line)
        )
        Text("对齐帧：${String.format("%.1f", position.floatValue)} / ${String.format("%.1f", duration.floatValue)} 秒", color = muted, fontSize = 11.sp)
    }
}

/** Reads the video's duration and the frame at [seconds], saves it as a JPEG and applies it on the caller's (main) thread. */
internal suspend fun Uri.extract(
    context: Context,
    t: Tool,
    m: ParkModel,
    duration: MutableFloatState,
    frame: MutableState<Bitmap?>,
    seconds: Float,
) {
    val source = this
    // Metadata and frame reads run on IO. The retriever is released in finally, even when reading
    // or writing throws.
    val (d, image, file) = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, source)
            // Duration metadata is in milliseconds, e.g. "12500" becomes 12.5 seconds. Missing or
            // unparsable metadata gives 0.
            val d = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000f
            // getFrameAtTime takes microseconds, so 2.5 s becomes 2_500_000. OPTION_CLOSEST asks
            // for the nearest frame, not the nearest sync frame. A null frame becomes an
            // exception, so no file is written and the error reaches the caller.
            val image = retriever.getFrameAtTime((seconds * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
                ?: throw IllegalStateException("无法读取视频画面")
            // One file per tool id, so each extraction for a tool overwrites that tool's previous
            // frame.
            val file = File(context.filesDir, "frame-${t.id}.jpg")
            file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            Triple(d, image, Uri.fromFile(file))
        } finally {
            retriever.release()
        }
    }
    FramePickerApply(d, image, m, t, file, seconds, duration, frame).run()
}

/** One chooser per option; the choice is stored as field "blockId:optionId" of the tool. */
@Composable
internal fun OptionFields(model: ParkModel, tool: Tool, block: Block) {
    block.options.forEach { option ->
        val current = model.fields["${tool.id}:${block.id}:${option.id}"] ?: option.default
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(option.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when its value equals current. Tapping a selected chip writes
                // the same value again, so choosing always keeps exactly one value.
                option.values.forEach { value ->
                    FilterChip(
                        value == current,
                        { model.updateField(tool.id, "${block.id}:${option.id}", value) },
                        { Text(value, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            labelColor = ink,
                            selectedContainerColor = forest,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
        }
    }
}

/** Marks drawn over the first picked image; the confirm button bakes them into the annotationOutput upload. */
@Composable
internal fun AnnotationBlock(model: ParkModel, tool: Tool, block: Block) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The source is the first file of the first imageUpload block. Other upload blocks and
    // additional files are ignored.
    val source = tool.blocks.firstOrNull { it.kind == "imageUpload" }
        ?.let { model.media["${tool.id}:${it.id}"]?.firstOrNull() }
    val mode = remember { mutableStateOf("标记") }
    // Marks are keyed by source, so a new image clears them. The mode survives the change.
    val marks = remember(source) { mutableStateOf(emptyList<MarkStroke>()) }
    val bitmap by produceState<Bitmap?>(null, source) {
        // Decoding runs on IO. Any failure becomes null, which leaves the block on the loading
        // text.
        value = source?.let { runCatching { withContext(Dispatchers.IO) { decodeAnnotationSource(context, it) } }.getOrNull() }
    }
    val image = bitmap
    // With no source, the upload hint shows. With a source but no bitmap (still decoding or
    // failed), the loading text shows.
    if (image == null) {
        Text(if (source == null) "请先上传需要修改的图片" else "正在读取图片…", color = muted, fontSize = 12.sp)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf("标记", "框选", "涂抹").forEach { kind ->
            FilterChip(
                mode.value == kind,
                { mode.value = kind },
                { Text(kind, fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = forest, selectedLabelColor = Color.White)
            )
        }
        Spacer(Modifier.weight(1f))
        TextButton({ marks.value = emptyList() }, enabled = marks.value.isNotEmpty()) { Text("清除", color = muted) }
    }
    // The box takes the bitmap's aspect ratio, so the FillBounds image is not distorted and
    // fractional mark positions line up with the picture.
    Box(Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1)).clip(RoundedCornerShape(12.dp))) {
        Image(image.asImageBitmap(), block.title, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // pointerInput is keyed on mode, so changing the tool restarts gesture handling with the
        // new mode.
        Canvas(Modifier.fillMaxSize().pointerInput(mode.value, marks, AnnotationPointerInputHandler(mode, marks))) {
            // Points are stored as fractions of the canvas. For example, (0.5, 0.25) on a 400×300
            // canvas draws at (200, 75).
            fun Offset.scaled() = Offset(x * size.width, y * size.height)
            marks.value.forEachIndexed { index, mark ->
                val first = mark.points.first().scaled()
                val last = mark.points.last().scaled()
                when (mark.kind) {
                    "标记" -> {
                        // The number is index + 1, drawn in white on the red dot. The 5 dp offset
                        // lowers the baseline so the digit sits roughly in the circle's middle.
                        drawCircle(Color.Red, 12.dp.toPx(), first)
                        drawContext.canvas.nativeCanvas.drawText("${index + 1}", first.x, first.y + 5.dp.toPx(), android.graphics.Paint().apply {
                            color = android.graphics.Color.WHITE; textSize = 14.dp.toPx(); textAlign = android.graphics.Paint.Align.CENTER
                        })
                    }
                    "框选" -> drawRect(
                        Color.Red, Offset(minOf(first.x, last.x), minOf(first.y, last.y)),
                        Size(kotlin.math.abs(last.x - first.x), kotlin.math.abs(last.y - first.y)), style = Stroke(3.dp.toPx())
                    )
                    else -> drawPath(Path().apply {
                        moveTo(first.x, first.y)
                        mark.points.drop(1).forEach { lineTo(it.scaled().x, it.scaled().y) }
                    }, Color.Red, style = Stroke(3.dp.toPx()))
                }
            }
        }
    }
    val summary = model.fields["${tool.id}:annotationSummary"].orEmpty()
    // The summary line shows only after an output image exists for this tool.
    if (model.media["${tool.id}:annotationOutput"].orEmpty().isNotEmpty()) {
        Text("已生成标记图：$summary", color = forest, fontSize = 12.sp)
    }
    ParkButton("生成标记图", {
        // Runs in the composition's scope. The bitmap is baked on IO, and any failure in the block
        // goes to model.handle.
        scope.launch {
            runCatching {
                val (_, uri) = withContext(Dispatchers.IO) { annotateBitmap(image, context, tool, marks) }
                // Kinds other than the two named ones are counted as the third kind. For example,
                // two marks and one box give a summary of the form "标记2处，框选1处".
                val counts = marks.value.groupingBy { if (it.kind in setOf("标记", "框选")) it.kind else "涂抹" }.eachCount()
                // Stored as a JSON array of {"kind", "points": [[x, y], …]} with fractional
                // coordinates, matching what the canvas draws.
                val json = JSONArray(marks.value.map { mark ->
                    JSONObject().put("kind", mark.kind).put("points", JSONArray(mark.points.map { JSONArray(listOf(it.x, it.y)) }))
                })
                // The output URI is written straight into the media map before the fields are
                // updated.
                model.media["${tool.id}:annotationOutput"] = listOf(uri)
                model.updateField(tool.id, "annotationMarks", json.toString())
                model.updateField(tool.id, "annotationSummary", counts.entries.joinToString("，") { "${it.key}${it.value}处" })
            }.onFailure(model::handle)
        }
    }, enabled = marks.value.isNotEmpty())
}

/** Grid of finished task images; the tapped one becomes the tool's selectedResult. */
@Composable
internal fun IntermediateResultPicker(model: ParkModel, tool: Tool, block: Block, items: List<CreationTask>) {
    // Only tasks in the "success" state contribute. Their images are flattened and duplicates
    // dropped, keeping first occurrence.
    val images = items.filter { it.state == "success" }.flatMap { it.images }.distinct()
    val selected = model.fields["${tool.id}:selectedResult"].orEmpty()
    // With no images, the text tells apart "still generating" (any active task) from "nothing
    // yet".
    if (images.isEmpty()) {
        Text(if (items.any { it.active }) "正在生成，完成后可在这里选择" else "还没有可选择的结果", color = muted, fontSize = 12.sp)
        return
    }
    // Any columns value of 1 or less falls back to 3, e.g. 0 or 1 gives a 3-wide grid.
    val columns = block.columns.takeIf { it > 1 } ?: 3
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        images.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { url ->
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                            .border(if (url == selected) 3.dp else 1.dp, if (url == selected) forest else line, RoundedCornerShape(12.dp))
                            .clickable { model.updateField(tool.id, "selectedResult", url) }
                    ) {
                        AsyncImage(url, block.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // The clear button writes an empty selectedResult, which matches no URL,
                        // so nothing stays selected.
                        if (url == selected) IconButton(
                            { model.updateField(tool.id, "selectedResult", "") },
                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).background(Color.White.copy(alpha = 0.85f), CircleShape),
                            content = ComposableSingletonsParkUiKt.removeResultIcon
                        )
                    }
                }
                // Pads a short last row with empty weighted cells so every cell keeps the same
                // width. For example, 7 images in 3 columns give a last row of 1 image and 2
                // spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Full-screen editor for a long script. */
@Composable
internal fun ScriptEditorDialog(value: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    // Edits reach the caller through onChange as they are typed, so "done" and close both just
    // call onClose. Clearing sends an empty string through onChange.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(paper).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose, content = ComposableSingletonsMediaUiKt.closeScriptEditorIcon)
                Text("编辑剧本", Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                TextButton({ onChange("") }, content = ComposableSingletonsMediaUiKt.clearText)
                TextButton(onClose, content = ComposableSingletonsMediaUiKt.doneText)
            }
            BasicTextField(
                value, onChange,
                Modifier.fillMaxWidth().weight(1f).background(Color.White, RoundedCornerShape(14.dp))
                    .border(1.dp, line, RoundedCornerShape(14.dp)).padding(12.dp),
                textStyle = TextStyle(color = ink, fontSize = 15.sp)
            )
        }
    }
}

/**
 * Forwards to ParkButton unchanged, so submit buttons share the primary button's look.
 */
@Composable
internal fun WorkflowSubmitButton(label: String, onClick: () -> Unit, enabled: Boolean) = ParkButton(label, onClick, enabled)
