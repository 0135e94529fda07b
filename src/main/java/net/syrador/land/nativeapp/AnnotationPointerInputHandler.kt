/*
 * Records finger input as marks in 0–1 coordinates in the same list that annotateBitmap paints. In
 * tap mode each tap appends a one-point stroke. Otherwise a drag start appends a new stroke, and
 * each move extends that last stroke.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AnnotationPointerInputHandler(
    private val modeDelegate: MutableState<String>,
    private val marksDelegate: MutableState<List<MarkStroke>>,
) : PointerInputEventHandler {
    /**
     * Divides by the input area size and clamps, so x 540 on a 1080 px wide area gives 0.5, and
     * dragging past the edge sticks at 1.
     */
    private fun PointerInputScope.normalized(offset: Offset): Offset =
        Offset(
            x = (offset.x / size.width).coerceIn(0f, 1f),
            y = (offset.y / size.height).coerceIn(0f, 1f),
        )

    override suspend fun PointerInputScope.invoke() {
        // The mode is read once, when this handler starts.
        if (modeDelegate.value == "标记") {
            detectTapGestures {
                marksDelegate.value = marksDelegate.value + MarkStroke(modeDelegate.value, listOf(normalized(it)))
            }
        } else {
            detectDragGestures(
                onDragStart = {
                    marksDelegate.value = marksDelegate.value + MarkStroke(modeDelegate.value, listOf(normalized(it)))
                },
                onDrag = { change, _ ->
                    change.consume()
                    if (marksDelegate.value.isNotEmpty()) {
                        // The list is replaced with a new copy rather than mutated, and the
                        // isNotEmpty check skips moves that arrive with no stroke to extend.
                        val last = marksDelegate.value.last()
                        marksDelegate.value =
                            marksDelegate.value.dropLast(1) +
                                last.copy(points = last.points + normalized(change.position))
                    }
                },
            )
        }
    }
}
