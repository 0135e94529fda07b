package net.syrador.land.nativeapp

import android.content.Intent
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File

/** One finished result image and the task it belongs to, as the tasks page lists them. */
data class PreviewImage(val taskId: String, val url: String)

/** Every result image of the finished tasks, in list order. */
val ParkModel.images: List<PreviewImage>
    get() = tasks.filter { it.state == "success" }.flatMap { t -> t.images.map { PreviewImage(t.id, it) } }

fun ParkModel.openImageAt(image: PreviewImage, images: List<PreviewImage>) =
    openPreview(images.map(PreviewImage::url), false, images.indexOf(image))

// Cancelling goes through deleteTask, which turns the server's paid-cancel 409 into pendingPaidCancellation.
internal fun ParkModel.cancelTask(task: CreationTask) = deleteTask(task)

/**
 * Gesture of the comparison view, restarted by awaitEachGesture for every gesture. A factory, not a
 * class: an extension function type cannot be a supertype, and AwaitPointerEventScope restricts
 * suspension to its own lambdas.
 */
internal fun CompareGesture(
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    fraction: MutableFloatState,
): suspend AwaitPointerEventScope.() -> Unit = { trackCompareGestures(zoom, pan, fraction) }

@Composable
fun PreviewOverlay(model: ParkModel) {
    val (urls, isVideo) = model.preview ?: return
    val context = LocalContext.current
    val pager = rememberPagerState(model.previewSelectedIndex) { urls.size }
    var menu by remember { mutableStateOf(false) }
    DisposableEffect(urls) { PreviewWindowDisposable() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            if (isVideo) Box(Modifier.fillMaxSize(), Alignment.Center) {
                AndroidView(
                    { VideoView(it).apply { setVideoURI(Uri.parse(urls[page])); setOnPreparedListener { player -> player.isLooping = true; start() } } },
                    onRelease = VideoView::stopPlayback,
                )
            } else ZoomableImage(urls[page])
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ model.preview = null }) { Icon(Icons.Rounded.Close, "关闭", tint = Color.White) }
            Text(if (urls.size > 1) "${pager.currentPage + 1}/${urls.size}" else "", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
            Box {
                IconButton({ menu = true }, content = ComposableSingletonsMediaUiKt.workActionsIcon)
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(ComposableSingletonsMediaUiKt.saveText, {
                        menu = false
                        val url = urls[pager.currentPage]
                        model.action {
                            downloadMedia(context, model, url, asset = isVideo, replaceVideo = false)
                            model.message = "已保存到相册"
                        }
                    })
                    DropdownMenuItem(ComposableSingletonsMediaUiKt.shareText, {
                        menu = false
                        val url = urls[pager.currentPage]
                        model.action {
                            // A working copy in cache/shared, handed on through the FileProvider.
                            val copy = File(downloadMedia(context, model, url, isVideo, replaceVideo = true).path!!)
                            val shared = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", copy)
                            val send = Intent(Intent.ACTION_SEND).setType(if (isVideo) "video/*" else "image/*")
                                .putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(send, "分享作品"))
                        }
                    })
                }
            }
        }
    }
}

// Pinch zoom and pan (1x to 6x), double tap between 1x and 2x.
@Composable
private fun ZoomableImage(url: String) {
    val zoom = remember(url) { mutableFloatStateOf(1f) }
    val pan = remember(url) { mutableStateOf(Offset.Zero) }
    val gestures = remember(url) { ZoomPanGestureHandler(zoom, pan) }
    val taps = remember(url) { TapZoomHandler(zoom, pan) }
    AsyncImage(
        url, "预览",
        Modifier.fillMaxSize().clipToBounds().pointerInput(url, gestures).pointerInput(url, taps).graphicsLayer {
            scaleX = zoom.floatValue; scaleY = zoom.floatValue
            translationX = pan.value.x; translationY = pan.value.y
        },
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun ComparisonOverlay(model: ParkModel) {
    val task = model.comparisonTask ?: return
    val zoom = remember(task.id) { mutableFloatStateOf(1f) }
    val pan = remember(task.id) { mutableStateOf(Offset.Zero) }
    val fraction = remember(task.id) { mutableFloatStateOf(.5f) }
    val gestures = remember(task.id) { CompareGestureHandler(zoom, pan, fraction) }
    val taps = remember(task.id) { CompareTapHandler(zoom, pan) }
    val layer = Modifier.fillMaxSize().graphicsLayer {
        scaleX = zoom.floatValue; scaleY = zoom.floatValue
        translationX = pan.value.x; translationY = pan.value.y
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(task.title, Modifier.weight(1f).padding(start = 8.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton({ model.comparisonTask = null }, colors = ButtonDefaults.textButtonColors(contentColor = Color.White), content = ComposableSingletonsMediaUiKt.doneText)
        }
        // Before on the left of the divider, after on the right; the divider follows one finger.
        Box(
            Modifier.weight(1f).fillMaxWidth().clipToBounds().pointerInput(task.id, gestures).pointerInput(task.id, taps).drawWithContent {
                drawContent()
                val x = size.width * fraction.floatValue
                drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
                drawCircle(Color.White, 12.dp.toPx(), Offset(x, size.height / 2))
            },
        ) {
            AsyncImage(task.inputs.first(), "原图", layer, contentScale = ContentScale.Fit)
            AsyncImage(
                task.images.first(), "效果图",
                Modifier.drawWithContent { clipRect(left = size.width * fraction.floatValue) { this@drawWithContent.drawContent() } }.then(layer),
                contentScale = ContentScale.Fit,
            )
            Text("原图", Modifier.align(Alignment.BottomStart).padding(16.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("效果", Modifier.align(Alignment.BottomEnd).padding(16.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
