package net.syrador.land.nativeapp

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ReuploadMedia(
    private val replacement: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val b: Block,
) : () -> Unit {
    /**
     * A block with style "motionFramePicker" picks videos; every other style picks images.
     */
    override fun invoke() = replacement.launch(arrayOf(if (b.style == "motionFramePicker") "video/*" else "image/*"))
}
