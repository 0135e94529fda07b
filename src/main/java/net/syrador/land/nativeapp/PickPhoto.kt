/*
 * Reads a code from a chosen photo while the live scanner is paused and its torch is off, then
 * publishes the outcome into shared Compose states. A success clears the old tag, success and
 * error messages before the new code is set, and a failure only sets an error.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.BarcodeView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun pickPhoto(
    scanner: BarcodeView,
    pending: PendingInviteStore,
    readingPhoto: MutableState<Boolean>,
    torch: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    error: MutableState<String>,
    tag: MutableState<JSONObject?>,
    success: MutableState<String>,
    code: MutableState<String>,
    granted: MutableState<Boolean>,
) {
    setReadingPhoto(readingPhoto, true)
    // Both the torch state and the hardware torch are switched off, so the toggle matches the
    // camera.
    setScanTorch(torch, false)
    scanner.setTorch(false)
    scanner.pause()
    try {
        // Decoding runs on the IO dispatcher, so the caller's thread is not blocked while the
        // image is read.
        val detected = withContext(Dispatchers.IO) { decodePhotoCode(context, uri) }
        if (detected == null) {
            setScanError(error, "图片中未识别到二维码，请选择更清晰的图片")
        } else {
            setScanTag(tag, null)
            setScanSuccess(success, "")
            setScanError(error, "")
            // remember stores nothing when no inviter can be taken from the code.
            pending.remember(detected)
            setScanCode(code, detected)
        }
    } catch (exception: Exception) {
        setScanError(error, "无法读取图片，请重新选择")
    } finally {
        setReadingPhoto(readingPhoto, false)
        // The camera resumes only when scanGranted is true, so without permission it stays paused.
        if (scanGranted(granted)) scanner.resume()
    }
}
