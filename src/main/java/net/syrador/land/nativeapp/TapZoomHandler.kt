/*
 * Handles double taps on an image by switching the zoom and pan states; single taps and long
 * presses get no callback.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapZoomHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    // Double tap toggles between 1x and 2x zoom and recenters the image.
    private fun onDoubleTapAt(offset: Offset) {
        // Any zoom above 1, say 3.5 after a pinch, drops to 1, while a zoom of exactly 1 goes to
        // 2.
        zoom.floatValue = if (zoom.floatValue > 1f) 1f else 2f
        pan.value = Offset.Zero
    }

    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onDoubleTap = ::onDoubleTapAt).let { }
}
