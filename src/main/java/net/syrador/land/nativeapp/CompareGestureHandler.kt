/*
 * Forwards pointer input to CompareGesture, handing it the zoom, pan and fraction states so one
 * gesture routine can change all three.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CompareGestureHandler(
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val fraction: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture reruns the CompareGesture block once per gesture, after all pointers
        // lift.
        awaitEachGesture(CompareGesture(zoom, pan, fraction))
    }
}
