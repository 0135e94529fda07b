/*
 * Scans a QR code from the live camera or a picked photo, then either binds an invite or verifies
 * an anti-counterfeit tag, and shows the result with a redeem action. inviterFromCode decides
 * which path a scanned string takes, ScanPage keeps the camera, torch, scan and server state in
 * Compose, and decodePhotoCode reads a code from an image off the main thread. A scanned string is
 * saved to PendingInviteStore before it is checked, so it survives until the user signs in. An
 * empty code means "still scanning": setting it stops camera decoding, and clearing it starts
 * decoding again.
 */
package net.syrador.land.nativeapp

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the inviter id only for the two invite URL shapes, otherwise null, so the caller treats
 * the string as a tag code. For a listed host with path "/invite/12345/x" the result is "12345";
 * "123" (too short) and "12a45" (not all digits) both give null. Host and scheme are compared
 * lowercased, but the "invite" path segment must match exactly.
 */
fun inviterFromCode(code: String): String? {
    val uri = runCatching { Uri.parse(code.trim()) }.getOrNull() ?: return null
    val segments = uri.pathSegments
    val bbqbHosts = listOf("syrador.net", "www.syrador.net")
    val inviter = when {
        uri.host?.lowercase() in bbqbHosts && segments.size >= 2 && segments[0] == "invite" -> segments[1]
        // In the custom-scheme form, "invite" is the host, so the id is the first path segment
        // rather than the second.
        uri.scheme?.lowercase() == "bbqb" && uri.host?.lowercase() == "invite" -> segments.firstOrNull()
        else -> null
    }
    return inviter?.takeIf { it.length >= 4 && it.all(Char::isDigit) }
}

@Composable
fun ScanPage(m: ParkModel) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read once at first composition; later changes arrive only through permissionLauncher's
    // result.
    var cameraGranted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    val pendingInvites = remember { PendingInviteStore(context) }
    // Saveable and seeded from the store, so a pending code outlives recreation and reappears on a
    // later visit. These State holders are kept as objects because redeemCode receives them and
    // writes them directly.
    val codeState = rememberSaveable { mutableStateOf(pendingInvites.code()) }
    var code by codeState
    val tagState = remember { mutableStateOf<JSONObject?>(null) }
    var tag by tagState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val successState = remember { mutableStateOf("") }
    var success by successState
    var checking by remember { mutableStateOf(false) }
    // One remembered view serves both the AndroidView preview and every effect below, so pause,
    // resume, torch and decode all act on the same camera.
    val barcodeView = remember {
        BarcodeView(context).apply {
            setDecoderFactory(DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE)))
        }
    }
    var flash by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    val hasFlash = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) }
    val scope = rememberCoroutineScope()
    // A picked photo replaces any earlier result. The preview is paused and code is cleared while
    // reading is true, which keeps the camera decode effect from arming during the read.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { photo ->
        photo ?: return@rememberLauncherForActivityResult
        scope.launch {
            reading = true
            flash = false
            barcodeView.pause()
            error = ""
            tag = null
            success = ""
            code = ""
            runCatching {
                // Decoding runs on Dispatchers.Default because it decodes and scans a bitmap of up
                // to 3072 pixels per edge; null becomes an exception so one onFailure branch
                // handles it.
                val decoded = withContext(Dispatchers.Default) { decodePhotoCode(context, photo) }
                    ?: kotlin.error("没有在这张照片里识别到二维码，请上传更清晰的防伪码照片。")
                pendingInvites.remember(decoded)
                code = decoded
            }.onFailure {
                // The camera resumes here only on failure. On success code is non-empty, so the
                // preview stays paused until "继续扫码" clears it and resumes the camera.
                if (cameraGranted) barcodeView.resume()
                error = it.message ?: "二维码识别失败"
            }
            reading = false
        }
    }
    // Re-applied whenever the flash flag or permission changes; the torch lights only if all three
    // conditions hold.
    LaunchedEffect(flash, cameraGranted) { barcodeView.setTorch(flash && cameraGranted && hasFlash) }
    LaunchedEffect(Unit) { if (!cameraGranted) permissionLauncher.launch(permission.CAMERA) }
    // Keyed on cameraGranted, so granting permission re-registers the observer and resumes the
    // preview right away instead of waiting for the next ON_RESUME.
    DisposableEffect(lifecycle, cameraGranted) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> if (cameraGranted) barcodeView.resume()
                // Pausing the activity turns the torch off and resets the flag, so the torch is
                // not left on in the background and is not restored on return.
                Lifecycle.Event.ON_PAUSE -> {
                    flash = false
                    barcodeView.setTorch(false)
                    barcodeView.pause()
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (cameraGranted) barcodeView.resume()
        onDispose {
            lifecycle.removeObserver(observer)
            barcodeView.pause()
        }
    }
    // Re-runs when any key changes, so a single decode is armed only while scanning is allowed and
    // no code is held.
    LaunchedEffect(cameraGranted, code, reading) {
        if (cameraGranted && code.isEmpty() && !reading) barcodeView.decodeSingle { result ->
            if (!reading && code.isEmpty()) {
                pendingInvites.remember(result.text)
                code = result.text
                flash = false
                barcodeView.setTorch(false)
            }
        }
    }
    // Keyed on signedIn too, so a code scanned while signed out is checked automatically once the
    // user signs in.
    LaunchedEffect(code, m.signedIn) {
        if (code.isEmpty() || !m.signedIn) return@LaunchedEffect
        checking = true
        error = ""
        try {
            // 邀请链接走绑定，其余内容按防伪码校验
            val inviterId = inviterFromCode(code)
            if (inviterId != null) {
                m.api.request("/v1/referrals/bind", "POST", JSONObject().put("inviterId", inviterId))
                // The pending entry is completed only after the bind request returns; if it
                // throws, the code stays stored and the error card is shown instead.
                pendingInvites.complete(code)
                success = "邀请关系已绑定。完成首次创作并满足账号验证条件后，奖励将自动到账。"
            } else {
                val result = m.api.request("/v1/anti-counterfeit/verify", "POST", JSONObject().put("code", code))
                tag = result.optJSONObject("tag")
            }
        } catch (e: Exception) {
            // An exception with no message leaves error blank, so no result card appears for it.
            error = e.message ?: ""
        } finally {
            checking = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            // 只需状态栏 inset
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(330.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(ink),
            contentAlignment = Alignment.Center
        ) {
            if (cameraGranted) {
                AndroidView(factory = { barcodeView }, modifier = Modifier.fillMaxSize())
            } else {
                TextButton({ permissionLauncher.launch(permission.CAMERA) }) {
                    Text("点击授权相机扫描二维码", color = Color.White, fontSize = 17.sp)
                }
            }
            // Draws a dashed rounded frame, inset 42dp, as an aiming guide over either the preview
            // or the permission button.
            Canvas(Modifier.fillMaxSize().padding(42.dp)) {
                val corner = 24.dp.toPx()
                drawRoundRect(
                    Color.White.copy(alpha = 0.9f),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(
                        width = 3.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(16.dp.toPx(), 10.dp.toPx()), 0f)
                    )
                )
            }
            if (checking || reading) CircularProgressIndicator(color = Color.White)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The torch is switched off before the picker opens, because the preview is paused
            // while the photo is read.
            OutlinedButton(
                onClick = {
                    flash = false
                    barcodeView.setTorch(false)
                    photoLauncher.launch("image/*")
                },
                modifier = Modifier.weight(1f),
                enabled = !checking && !reading
            ) {
                Text("从照片识别")
            }
            OutlinedButton(
                onClick = { flash = !flash },
                modifier = Modifier.weight(1f),
                enabled = cameraGranted && hasFlash && !reading
            ) {
                Text(
                    when {
                        !hasFlash -> "设备无闪光灯"
                        flash -> "关闭闪光灯"
                        else -> "打开闪光灯"
                    }
                )
            }
        }
        // The sign-in prompt takes priority over the tag card, because verification only runs once
        // the user is signed in.
        if (code.isNotBlank() && !m.signedIn) {
            CommunityCard {
                Text("登录后继续", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("登录账号后继续处理刚才扫描的内容", color = muted, fontSize = 13.sp)
                ParkButton("去登录", { m.sheet = "login" })
            }
        } else if (tag != null) {
            CommunityCard {
                // Safe to assert here because tag was checked non-null in the branch condition
                // during this composition.
                val item = tag!!
                Text("BBQB正品标签", color = forest, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text(text(item, "productName"), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("款号：${text(item, "sku")}", fontSize = 14.sp)
                Text("防伪码 ****${text(item, "codeHint")}    +${creditsText(item.optDouble("rewardCredits"))} BBQ币", color = muted, fontSize = 14.sp)
                ParkButton("确认兑换", { m.action { redeemCode(m, codeState, tagState, successState, errorState) } }, enabled = !m.busy)
            }
        }
        if (error.isNotBlank() || success.isNotBlank()) {
            CommunityCard {
                // With no success message, the fallback heading goes above the error text.
                Text(success.ifBlank { "未能兑换" }, color = forest, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                if (error.isNotBlank()) Text(error, color = muted, fontSize = 13.sp)
                // Clearing code re-arms camera scanning through the decode effect above; the preview
                // a photo read paused is resumed here.
                ParkButton("继续扫码", { code = ""; tag = null; error = ""; success = ""; if (cameraGranted) barcodeView.resume() })
            }
        }
    }
}

/**
 * Returns the first non-blank QR text found in the image at uri, or null when no QR code can be
 * read.
 */
fun decodePhotoCode(context: Context, uri: Uri): String? {
    val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val largestEdge = max(info.size.width, info.size.height)
        // Caps the longer edge at 3072 while keeping the aspect ratio: 4000x3000 becomes
        // 3072x2304. Long math avoids Int overflow in width*3072, and coerceAtLeast(1) keeps very
        // thin images from reaching zero, for example 10000x2 gives 3072x1.
        if (largestEdge > 3072) {
            decoder.setTargetSize(
                (info.size.width.toLong() * 3072 / largestEdge).toInt().coerceAtLeast(1),
                (info.size.height.toLong() * 3072 / largestEdge).toInt().coerceAtLeast(1)
            )
        }
    }
    return try {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true
        )
        // The normal image is tried first, then the inverted one, so light-on-dark codes can also
        // be read. A decode that throws or yields blank text counts as a miss for that candidate.
        listOf(source, source.invert()).firstNotNullOfOrNull { candidate ->
            runCatching {
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(candidate)), hints).text
            }.getOrNull()?.takeIf(String::isNotBlank)
        }
    } finally {
        // Runs even when getPixels or decoding throws, so the bitmap memory is released on every
        // path out of the try.
        bitmap.recycle()
    }
}
