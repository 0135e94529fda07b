package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Black-on-white QR code of the invite link, 512 px square with a one-module margin. */
fun inviteQr(url: String): Bitmap {
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * Draws the 1080x1920 poster (background, QR code and invite code), writes it to
 * cache/shared/invite-poster.png and returns its FileProvider URI.
 */
internal suspend fun makeInvitePoster(context: Context, url: String, code: String): Uri = withContext(Dispatchers.IO) {
    val poster = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    val background = BitmapFactory.decodeResource(context.resources, R.drawable.invite_poster_background)
    canvas.drawBitmap(background, null, Rect(0, 0, 1080, 1920), Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.drawBitmap(inviteQr(url), null, Rect(290, 900, 790, 1400), null)
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = forest.toArgb(); textSize = 96f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    canvas.drawText(code, 540f, 1560f, text)
    val file = File(context.cacheDir, "shared/invite-poster.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { poster.compress(Bitmap.CompressFormat.PNG, 100, it) }
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
