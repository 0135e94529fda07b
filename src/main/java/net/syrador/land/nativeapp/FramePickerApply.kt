/*
 * Records a picked video frame: the duration and bitmap go into Compose state, and the duration,
 * output Uri and position go into ParkModel under keys prefixed with the tool id.
 */
package net.syrador.land.nativeapp

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class FramePickerApply(
    private val d: Float,
    private val image: Bitmap,
    private val m: ParkModel,
    private val t: Tool,
    private val selected: Uri?,
    private val seconds: Float,
    private val duration: MutableFloatState,
    private val frame: MutableState<Bitmap?>,
) {
    fun run() {
        duration.floatValue = d
        frame.value = image
        // The value is kept as text, so a duration of 12.5 is stored as the string 12.5.
        m.fields["${t.id}:sourceVideoDuration"] = d.toString()
        // Without a selected Uri, the model's earlier frame output and position are kept.
        if (selected != null) {
            m.media["${t.id}:frameOutput"] = listOf(selected)
            m.updateField(t.id, "framePosition", seconds.toString())
        }
    }
}
