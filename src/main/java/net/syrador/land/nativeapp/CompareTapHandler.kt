/*
 * A double tap resets the compare view to zoom 1 and no pan, clearing what trackCompareGestures
 * set. Single taps do nothing.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CompareTapHandler(
    private val zoomDelegate: MutableFloatState,
    private val panDelegate: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                zoomDelegate.floatValue = 1f
                panDelegate.value = Offset.Zero
            },
        )
    }
}
