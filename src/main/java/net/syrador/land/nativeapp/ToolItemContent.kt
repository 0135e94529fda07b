/*
 * Renders tool content in two forms. The ToolItemContent class draws a grid card for one Tool (a
 * cover image, the title, the subtitle and a free or paid mark), and a tap calls model.openTool.
 * The LazyItemScope.ToolItemContent function draws one Block of a tool's page: a header row with a
 * step badge, the title and at most one action, then a body chosen by block.kind. Both forms read
 * shared ParkModel state (fields, media, tasks, submitting, scriptJobs), mostly under
 * "toolId:blockId" keys, and pass user actions to small callback objects built from the model,
 * tool and block.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle

/** LazyVerticalGrid item content: the Tool card at the given index; a click opens the tool. */
class ToolItemContent(
    private val items: List<Tool>,
    private val model: ParkModel,
) {

    /**
     * The grid calls this with an index that must lie inside items; an index outside the list
     * makes the lookup throw.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val tool = items[index]
        val context = LocalContext.current
        // Bundled drawable named after the cover file, 0 when there is none.
        val cover = remember(tool.coverFile) {
            // A coverFile of "lake.webp" becomes the lookup name "cover_lake". A name with no dot
            // is used whole, because substringBeforeLast returns the input when the delimiter is
            // missing.
            context.resources.getIdentifier("cover_${tool.coverFile.substringBeforeLast('.')}", "drawable", context.packageName)
        }
        // The same painter serves as both placeholder and error image, so the bundled cover, or
        // the launcher icon, shows while the remote cover loads and when it fails.
        val coverOrIcon = if (cover != 0) painterResource(cover) else painterResource(R.mipmap.ic_launcher)
        // Keyed on model and tool, so the same lambda instance is reused across recompositions
        // until either key changes.
        val cardClick = remember(model, tool) {
            { model.openTool(tool) }
        }
        // Modifier order matters here: the shadow is drawn outside the shape, and the clip comes
        // before border and clickable, so the image corners and the click ripple are cut to the
        // rounded shape.
        Column(
            modifier = Modifier
                .shadow(3.dp, RoundedCornerShape(16.dp))
                .background(paper, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .border(2.dp, Color.White, RoundedCornerShape(16.dp))
                .clickable(onClick = cardClick),
        ) {
            // The aspect ratio is width over height, so a card 172dp wide gets an image 100dp
            // tall, and Crop fills that box.
            AsyncImage(
                model = tool.cover,
                contentDescription = tool.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.72f),
                placeholder = coverOrIcon,
                error = coverOrIcon,
                contentScale = ContentScale.Crop,
            )
            // This fixed 54dp strip keeps every card the same height whatever the text length.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .padding(horizontal = 10.dp)
            ) {
                // The title and subtitle are centred vertically at the start, while the price mark
                // sits at the bottom end of the same Box.
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterStart),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = tool.title,
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The 38dp end padding keeps the subtitle, which ends near the bottom of the
                    // strip, from running under the free or coin mark.
                    Text(
                        text = tool.subtitle,
                        modifier = Modifier.padding(end = 38.dp),
                        color = muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Free tools get a green text label; all other tools get the coin mark, with a
                // slightly smaller bottom padding.
                if (tool.free) {
                    Text(
                        text = "Free",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(bottom = 8.dp),
                        color = forest,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    CoinMark(28, Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = 7.dp))
                }
            }
        }
    }
}

/**
 * Draws one block card for a tool page. The header action and the body are each chosen from block
 * fields and model state on every recomposition.
 */
@Composable
internal fun LazyItemScope.ToolItemContent(
    index: Int,
    block: Block,
    tool: Tool,
    model: ParkModel,
) {
    // Set only by the "scriptEditor" header action and read by the dialog check in the text-field
    // branch. Plain remember keeps the state only while this item stays composed.
    var scriptEditorOpen by remember { mutableStateOf(false) }
    // Kept as a State object rather than only a delegated var, because ExpandTasksLabel receives
    // the State itself, while the delegate below reads and writes the same value.
    val expandedTasks = remember { mutableStateOf(false) }
    var taskListExpanded by expandedTasks
    // Registered on every composition, even when the re-upload action is hidden, so the launcher
    // already exists when ReuploadMedia starts it. ReplacementPicked receives the picked document
    // URIs, which form an empty list if the picker is cancelled.
    val replacementLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
        ReplacementPicked(model, tool, block)
    )
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(
                5.dp,
                RoundedCornerShape(18.dp),
                ambientColor = Color(0xFF4A402B).copy(alpha = 0.08f),
                spotColor = Color(0xFF4A402B).copy(alpha = 0.08f)
            )
            .background(paper, RoundedCornerShape(18.dp))
            .border(1.dp, Color.White, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Step number badge in front of the block title
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(forest, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The badge shows the block's 1-based position in tool.blocks, so the third block
                // reads "3". indexOf uses equality and returns the first match, and a block
                // missing from the list would show "0".
                Text(
                    "${tool.blocks.indexOf(block) + 1}",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight with fill = false lets a long title shrink and ellipsize instead of
                // pushing out the required mark, without stretching a short title.
                Text(
                    block.title,
                    Modifier.weight(1f, false),
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
                // Required blocks get the orange "必选" (required) tag after the title.
                if (block.required) {
                    Text(
                        "必选",
                        color = Color(0xFFF08A56),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            when {
                // The when shows only the first matching action, so order decides the outcome: a
                // "prompt" block with pricing shows the clear action, not the price. A tasks block
                // with no tasks falls through to the later checks.
                block.kind == "tasks" && tasksForBlock(
                    tool,
                    block,
                    model.tasks
                ).isNotEmpty() -> Text(
                    "全清",
                    modifier = Modifier.clickable(
                        onClick = ClearBlockTasks(
                            model,
                            tool,
                            block
                        )
                    ),
                    color = Color(0xFFF08A56),
                    fontSize = 11.sp
                )

                // Only opens the dialog; the dialog itself is composed in the body branch for text
                // blocks.
                block.kind == "scriptEditor" -> Text(
                    "放大",
                    modifier = Modifier.clickable(onClick = { scriptEditorOpen = true }),
                    color = forest,
                    fontSize = 11.sp
                )

                block.kind == "prompt" -> {
                    // This uses the same "toolId:blockId" key the text field below edits, so the
                    // clear action's state follows the typed text.
                    val filled = model.fields["${tool.id}:${block.id}"].orEmpty().isNotBlank()
                    // Disabled and dimmed to 42% alpha while the field is blank, so a tap on empty
                    // text does nothing.
                    Text(
                        "清空",
                        modifier = Modifier.clickable(enabled = filled, onClick = ClearBlockField(model, tool, block)),
                        color = muted.copy(alpha = if (filled) 1f else 0.42f),
                        fontSize = 11.sp
                    )
                }

                // Offered only for these two styles and only once media is already stored under
                // the block's key; the tap hands the launcher to ReuploadMedia.
                block.style in setOf("singleLarge", "motionFramePicker")
                    && model.media["${tool.id}:${block.id}"].orEmpty().isNotEmpty() ->
                    Text(
                        "重选上传",
                        modifier = Modifier.clickable(
                            onClick = ReuploadMedia(
                                replacementLauncher,
                                block
                            )
                        ),
                        color = forest,
                        fontSize = 11.sp
                    )

                // Price text is the last resort, green for free tools and orange otherwise; blocks
                // matching no branch show no action.
                block.pricing.isNotBlank() -> Text(
                    block.pricing,
                    color = if (tool.free) forest else Color(0xFFF08A56),
                    fontSize = 11.sp
                )
            }
        }
        // Any kind not listed falls to the else branch and shows an unsupported-block message
        // instead of failing.
        when (block.kind) {
            "imageUpload", "videoUpload", "mixedUpload" -> {
                UploadBlock(model, tool, block)
                // Motion frame-picker upload blocks get the frame picker right under the upload
                // area.
                if (block.style == "motionFramePicker") FramePickerBlock(model, tool, block)
                // The subtitle is shown as a hint only when it is non-blank and the block is not a
                // mixed upload.
                block.subtitle?.takeIf { it.isNotBlank() && block.kind != "mixedUpload" }
                    ?.let { Text(it, color = muted, fontSize = 12.sp) }
            }

            "scriptEditor", "prompt", "story" -> {
                // Text becomes read-only only for script editors whose tool has an entry in
                // scriptJobs; prompt and story fields stay editable.
                val submitting = block.kind == "scriptEditor" && model.scriptJobs.containsKey(tool.id)
                val value = model.fields["${tool.id}:${block.id}"].orEmpty()
                // A missing field shows as empty text. Edits go through BlockTextChange, and the
                // decoration box receives the current value and the read-only flag.
                BasicTextField(
                    value = value,
                    onValueChange = BlockTextChange(model, tool, block),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 112.dp)
                        .background(Color.White.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                        .border(1.dp, line, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 13.dp),
                    readOnly = submitting,
                    textStyle = TextStyle(
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    decorationBox = { ToolPageFieldBox(value, submitting, block, it) }
                )
                // The dialog reads the stored field again and writes through ToolPageFieldUpdate,
                // and its dismiss lambda resets the flag that the header action set.
                if (scriptEditorOpen) {
                    val scriptValue = model.fields["${tool.id}:${block.id}"].orEmpty()
                    ScriptEditorDialog(
                        scriptValue,
                        ToolPageFieldUpdate(model, tool, block),
                        { scriptEditorOpen = false }
                    )
                }
            }

            "selectors" -> OptionFields(model, tool, block)
            "annotation" -> AnnotationBlock(model, tool, block)
            "submit" -> {
                OptionFields(model, tool, block)
                if (tool.workflow == "video.motion-transfer.v1" && block.id == "align") {
                    // A missing or unparseable duration yields null and the upload hint; a stored
                    // "12.34" shows as 12.3 seconds.
                    val duration = model.fields["${tool.id}:sourceVideoDuration"]?.toDoubleOrNull()
                    Text(
                        duration?.let { "视频时长：${String.format("%.1f", it)} 秒" }
                            ?: "上传视频后自动读取真实时长",
                        color = muted,
                        fontSize = 11.sp
                    )
                }
                if (block.style == "motionTransferDual") {
                    // The aligned-image button needs a non-blank selectedResult and no submission
                    // in progress; the original-image button only needs the latter.
                    val alignedReady = model.submitting[tool.id] != true &&
                        model.fields["${tool.id}:selectedResult"].orEmpty().isNotBlank()
                    ParkButton(
                        "用对齐图生视频",
                        AlignedImageToVideo(model, tool, block),
                        enabled = alignedReady
                    )
                    ParkButton(
                        "用原图生视频",
                        OriginalImageToVideo(model, tool, block),
                        enabled = model.submitting[tool.id] != true
                    )
                } else {
                    // Label priority: the submitting text first, then a non-blank subtitle, then
                    // the block title.
                    val label = if (model.submitting[tool.id] == true) "正在提交…"
                    else block.subtitle?.takeIf { it.isNotBlank() } ?: block.title
                    // Enabled whenever nothing is submitting, except for the
                    // "local.video-to-live.v1" workflow, which also needs media stored for at
                    // least one of the tool's videoUpload blocks.
                    WorkflowSubmitButton(
                        label,
                        WorkflowSubmit(model, tool, block),
                        model.submitting[tool.id] != true &&
                            (tool.workflow != "local.video-to-live.v1" ||
                                tool.blocks.filter { it.kind == "videoUpload" }.any { model.media["${tool.id}:${it.id}"].orEmpty().isNotEmpty() })
                    )
                }
            }

            "resultActions" -> {
                // Tasks are matched by workflow, not by tool id, so one successful task with
                // images from any tool on the same workflow enables both buttons.
                val saveReady = model.submitting[tool.id] != true &&
                    model.tasks.any { it.workflow == tool.workflow && it.state == "success" && it.images.isNotEmpty() }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Two buttons are drawn in order, plain (false) then accented (true), and each
                    // passes the flag to its action and label.
                    listOf(false, true).forEach { accent ->
                        Button(
                            ToolPageSubmitAction(
                                accent,
                                model,
                                tool
                            ),
                            Modifier
                                .weight(1f)
                                .height(58.dp),
                            enabled = saveReady,
                            shape = RoundedCornerShape(13.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (accent) forest else Color.White.copy(alpha = 0.72f),
                                contentColor = if (accent) Color.White else forest
                            ),
                            border = if (accent) null else BorderStroke(1.dp, line),
                            contentPadding = PaddingValues(0.dp)
                        ) { ToolButtonLabel(accent) }
                    }
                }
            }

            "framePicker" -> FramePickerBlock(model, tool, block)
            "flowNavigation" -> {
                // The first option's values name the steps; with no options or an empty list, the
                // four default steps are used.
                val flowSteps = block.options.firstOrNull()?.values
                    ?.takeIf { it.isNotEmpty() } ?: listOf("需求", "剧本", "分镜", "成片")
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    flowSteps.forEachIndexed { currentIndex, stepTitle ->
                        // Only the first step is highlighted
                        val selected = currentIndex == 0
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            Box(
                                Modifier
                                    .size(26.dp)
                                    .background(
                                        if (selected) forest else sage.copy(alpha = 0.24f),
                                        CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "${currentIndex + 1}",
                                    color = if (selected) Color.White else forest,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                            Text(
                                stepTitle,
                                color = ink,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }
                        if (currentIndex < flowSteps.lastIndex) Box(
                            Modifier
                                .width(16.dp)
                                .height(1.dp)
                                .background(sage.copy(alpha = 0.38f))
                        )
                    }
                }
            }

            "tasks", "results", "storyboard" -> {
                // The list is computed on every recomposition and used for the rows, the empty
                // placeholder and the expand toggle.
                val items = tasksForBlock(tool, block, model.tasks)
                // The single-image-picker style hands the whole list to the picker and never shows
                // rows or the expand toggle.
                if (block.style == "singleImagePicker") IntermediateResultPicker(
                    model,
                    tool,
                    block,
                    items
                ) else {
                    // An empty list shows the placeholder, and the forEach below then draws
                    // nothing. Otherwise only the first 10 rows show until the list is expanded.
                    if (items.isEmpty()) Row(
                        horizontalArrangement = Arrangement.spacedBy(11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the video-to-live workflow gets the camera icon and conversion
                        // wording; every other workflow gets the history icon.
                        val placeholderIsVideo = tool.workflow == "local.video-to-live.v1"
                        Icon(
                            if (placeholderIsVideo) Icons.Rounded.Videocam else Icons.Rounded.History,
                            contentDescription = null,
                            Modifier
                                .size(48.dp)
                                .background(sage.copy(alpha = 0.17f), RoundedCornerShape(13.dp))
                                .padding(12.dp),
                            tint = forest
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                if (placeholderIsVideo) "还没有转换任务" else "还没有创作任务",
                                color = ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                if (placeholderIsVideo) "选择视频后会在这里显示处理状态" else "提交后可退出页面，服务器会继续处理",
                                color = muted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    (if (taskListExpanded) items else items.take(10)).forEach { item ->
                        TaskRow(
                            item,
                            SelectTask(model, item),
                            PreviewTask(model, item),
                            DeleteTask(model, item)
                        )
                    }
                }
                // The toggle appears only past 10 items: with 11 items, the collapsed view shows
                // 10 and the toggle reveals the 11th.
                if (items.size > 10 && block.style != "singleImagePicker") TextButton(onClick = {
                    taskListExpanded = !taskListExpanded
                }) {
                    // The label is given both the list and the shared expansion State, and run {
                    // invoke() } composes it in the button's content.
                    ExpandTasksLabel(
                        items,
                        expandedTasks
                    ).run { invoke() }
                }
            }

            else -> Text("此积木暂不支持，请更新应用后使用", color = muted, fontSize = 13.sp)
        }
    }
}
