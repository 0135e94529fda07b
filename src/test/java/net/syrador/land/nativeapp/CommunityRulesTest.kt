/*
 * Tests invite handling in three parts. inviterFromCode takes the inviter id from invite links
 * only. decodePhotoCode reads a QR code from a large photo where the code is light on a dark
 * ground. PendingInviteStore keeps the first invite link until it is completed with that same
 * inviter.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityRulesTest {
    @Test
    fun inviterFromCodeTakesOnlyInviteLinks() {
        // Accepted are surrounding spaces, a mixed-case host with www, and the app scheme.
        // Rejected are a lookalike host, other paths, a missing or three-digit id, a non-digit id
        // and a bare code.
        mapOf(
            " https://syrador.net/invite/1001?from=qr " to "1001",
            "https://WWW.Syrador.net/invite/20021" to "20021",
            "bbqb://invite/1001" to "1001",
            "https://syrador.net.evil.com/invite/1001" to null,
            "https://syrador.net/user/1001" to null,
            "https://syrador.net/invite" to null,
            "bbqb://user/1001" to null,
            "https://syrador.net/invite/123" to null,
            "bbqb://invite/10a1" to null,
            "BBQB8K2M4401" to null,
        ).forEach { (code, inviter) -> assertEquals(code, inviter, inviterFromCode(code)) }
    }

    @Test
    fun decodePhotoCodeReadsLargeAndLightOnDarkPhotos() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A 4000×3000 black photo with the QR scaled to 1800 px and drawn inverted at (1100, 600).
        val photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }
        val invert = Paint().apply { colorFilter = ColorMatrixColorFilter(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)) }
        Canvas(photo).drawBitmap(Bitmap.createScaledBitmap(inviteQr("BBQB7Q9X5502"), 1800, 1800, false), 1100f, 600f, invert)
        val file = File(context.cacheDir, "large.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("BBQB7Q9X5502", decodePhotoCode(context, Uri.fromFile(file)))
    }

    @Test
    fun pendingInviteStoreKeepsAnInviteUntilTheSameInviterCompletes() {
        val store = PendingInviteStore(ApplicationProvider.getApplicationContext())
        // A bare code is not stored.
        store.remember("BBQB8K2M4401")
        assertEquals("", store.code())
        store.remember("bbqb://invite/1001")
        // A later code does not replace the stored link.
        store.remember("BBQB8K2M4401")
        assertEquals("1001", inviterFromCode(store.code()))
        // Completing with another inviter or with a bare code leaves the link in place.
        store.complete("https://syrador.net/invite/2002")
        store.complete("BBQB8K2M4401")
        assertEquals("1001", inviterFromCode(store.code()))
        // Only the same invite clears it.
        store.complete(store.code())
        assertEquals("", store.code())
    }
}
