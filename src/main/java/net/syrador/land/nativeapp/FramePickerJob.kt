/*
 * Runs one frame extraction from a video Uri at the position held in a float state, and passes any
 * failure to ParkModel.handle instead of throwing it.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class FramePickerJob(
    private val position: MutableFloatState,
    private val source: Uri,
    private val context: Context,
    private val t: Tool,
    private val m: ParkModel,
    private val duration: MutableFloatState,
    private val frame: MutableState<Bitmap?>,
) {
    /**
     * The trailing let { } makes run return Unit whatever runCatching yields.
     */
    suspend fun run() = runCatching {
        // The position is read once, so changes made during extraction do not affect this run.
        val seconds = position.floatValue
        source.extract(context, t, m, duration, frame, seconds)
    }.onFailure(m::handle).let { }
}
