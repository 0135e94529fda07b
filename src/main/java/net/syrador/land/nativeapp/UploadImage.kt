/*
 * Decodes the image at a content URI into a software bitmap whose longer side the decoder caps at
 * 4096 px, writes it to the given stream as quality-92 JPEG, then recycles the bitmap.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.OutputStream
import kotlin.math.max

/** Re-encodes a picked image as JPEG (orientation applied by the decoder, longest edge at most 4096 px). */
object UploadImage {
    fun writeJpeg(context: Context, uri: Uri, out: OutputStream) {
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val edge = max(info.size.width, info.size.height)
            // Scales both sides by 4096/edge; for example, 6000×4000 becomes 4096×2730 after
            // integer division.
            if (edge > 4096) decoder.setTargetSize(info.size.width * 4096 / edge, info.size.height * 4096 / edge)
        }
        try { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) } finally { bitmap.recycle() }
    }
}
