/*
 * Pinch-to-zoom and drag-to-pan: each gesture waits for a first touch, then reads pointer events
 * until every finger lifts, changing zoom and pan only while two fingers are down or the image is
 * already zoomed in.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomPanGestureHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        // Starts even when another handler has already consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var event = awaitPointerEvent()
        while (true) {
            // At 1x a single finger is ignored and its events are left unconsumed; the 1.01 bound
            // allows for float rounding.
            val pastSlop = event.changes.count { it.pressed } > 1 || zoom.floatValue > 1.01f
            if (pastSlop) {
                // A zoom of 2 pinched by a factor of 4 gives 8, which is clamped to 6.
                zoom.floatValue = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 6f)
                pan.value = if (zoom.floatValue <= 1.01f) Offset.Zero else pan.value + event.calculatePan()
                // Consume moved pointers, or all pointers while multi-touch is active.
                event.changes.forEach { c -> if (c.position != c.previousPosition || event.changes.count { it.pressed } > 1) c.consume() }
            }
            if (event.changes.none { it.pressed }) break
            event = awaitPointerEvent()
        }
    }
}
