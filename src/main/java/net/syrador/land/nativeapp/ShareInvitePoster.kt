/*
 * Builds an invite poster image and offers it through the system share chooser, granting the
 * receiving app read access to the image.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.content.Intent

internal suspend fun shareInvitePoster(context: Context, url: String, code: String) {
    val image = makeInvitePoster(context, url, code)
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享邀请二维码"))
}
