/*
 * Follows one gesture from the first press until every pointer lifts. Each event either zooms and
 * pans or moves the split fraction, and all three values are shared state.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// 多指或已放大时缩放/平移，否则单指拖动分割线位置
internal suspend fun AwaitPointerEventScope.trackCompareGestures(
    zoomDelegate: MutableFloatState,
    panDelegate: MutableState<Offset>,
    fractionDelegate: MutableFloatState,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the press.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pointerCount = event.changes.count { it.pressed }
        // The 1.01 margin treats zoom that has rounded back near 1 as unzoomed.
        if (pointerCount > 1 || zoomDelegate.floatValue > 1.01f) {
            // Zoom is kept between 1 and 6, so 4 × 2 gives 6.
            val nextZoom = (zoomDelegate.floatValue * event.calculateZoom()).coerceIn(1f, 6f)
            zoomDelegate.floatValue = nextZoom
            panDelegate.value = if (nextZoom <= 1.01f) Offset.Zero else panDelegate.value + event.calculatePan()
        } else {
            val pointer = event.changes.firstOrNull { it.pressed }
            if (pointer != null) {
                // The split stays between 3% and 97% of the width; x 1000 on 1080 gives about
                // 0.926.
                fractionDelegate.floatValue = (pointer.position.x / size.width).coerceIn(.03f, .97f)
            }
        }
        // Moved pointers, and every pointer during multi-touch, are consumed. A still single press
        // is left unconsumed.
        event.changes.forEach {
            if (it.position != it.previousPosition || event.changes.count { change ->
                    change.pressed
                } > 1
            ) {
                it.consume()
            }
        }
    } while (event.changes.any { it.pressed })
}
