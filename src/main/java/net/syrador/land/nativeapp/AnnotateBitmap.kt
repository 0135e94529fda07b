/*
 * Copies the source bitmap into a mutable ARGB_8888 image, paints every mark in red by scaling its
 * 0–1 coordinates to pixel size, then saves the result as a JPEG in the app files directory. It
 * returns both the bitmap and the file Uri. Marks are painted in list order, so later marks cover
 * earlier ones. Numbered markers take their number from their list position.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * 把工具原图和标记叠到一起生成新的本地文件，上传的就是这张图。标记坐标是相对取值（0～1），
 * 乘上真实像素尺寸就能画到正确位置。
 */
internal suspend fun annotateBitmap(
    original: Bitmap,
    context: Context,
    tool: Tool,
    marksDelegate: MutableState<List<MarkStroke>>
): Pair<Bitmap, Uri> {
    val output = original.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(output)
    val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.RED
        // Stroke width scales with the image, so a 1000 px wide image gets 6 px lines.
        strokeWidth = output.width * 0.006f
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }

    // Relative x 0.5 on a 2000 px wide image lands at pixel 1000.
    fun Offset.toX() = x * output.width
    fun Offset.toY() = y * output.height

    marksDelegate.value.forEachIndexed { index, mark ->
        val p = mark.points.first()
        val last = mark.points.last()
        // Taps become numbered dots. Boxes span the first and last point, and min/max let a drag
        // in any direction work. Any other kind becomes a polyline.
        when (mark.kind) {
            "标记" -> {
                val cx = p.toX(); val cy = p.toY()
                // A 1000 px wide image gives a 25 px dot radius.
                val r = output.width * 0.025f
                // The paint is shared by all marks, so fill and white are switched back to red
                // stroke below before the next mark draws.
                shapePaint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy, r, shapePaint)
                shapePaint.color = android.graphics.Color.WHITE
                shapePaint.textSize = output.width * 0.03f
                shapePaint.textAlign = Paint.Align.CENTER
                // The baseline moves down by 0.35 of the text size to centre the digit, which is
                // +10.5 px at text size 30.
                canvas.drawText((index + 1).toString(), cx, cy + shapePaint.textSize * 0.35f, shapePaint)
                shapePaint.color = android.graphics.Color.RED
                shapePaint.style = Paint.Style.STROKE
            }
            "框选" -> canvas.drawRect(
                min(p.toX(), last.toX()), min(p.toY(), last.toY()),
                max(p.toX(), last.toX()), max(p.toY(), last.toY()),
                shapePaint
            )
            else -> {
                val path = Path().apply {
                    moveTo(p.toX(), p.toY())
                    // The path passes through every later point in order. A single-point stroke
                    // only moves, so it draws nothing visible.
                    mark.points.drop(1).forEach { point -> lineTo(point.toX(), point.toY()) }
                }
                canvas.drawPath(path, shapePaint)
            }
        }
    }

    val file = File(context.filesDir, "annotation-${tool.id}.jpg") // 覆盖同一工具的旧标记图
    // use closes the stream after the JPEG is written at quality 99.
    file.outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, 99, it) }
    return output to Uri.fromFile(file)
}
