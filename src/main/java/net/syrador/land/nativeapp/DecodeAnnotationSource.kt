/*
 * Passes the source through UploadImage.writeJpeg into memory and decodes those bytes, so marks
 * are drawn on the same JPEG output.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * 把源图先经 [UploadImage.writeJpeg] 写成 JPEG，再解码为 Bitmap，用于标记绘制。
 */
internal suspend fun decodeAnnotationSource(context: Context, source: Uri): Bitmap {
    val normalized = ByteArrayOutputStream()
    UploadImage.writeJpeg(context, source, normalized)
    val jpeg = normalized.toByteArray()
    return android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
}
