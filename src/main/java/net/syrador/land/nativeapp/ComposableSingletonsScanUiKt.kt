/*
 * Holds two scan-screen button labels as singleton properties created once; both take a RowScope
 * receiver so they fit RowScope content slots.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content lambdas used by the scan screen. */
internal object ComposableSingletonsScanUiKt {
    val allowCameraText: @Composable RowScope.() -> Unit =
        @Composable {
            // Set to white, whereas the album label keeps Text's default color.
            Text(
                text = "允许使用相机扫码",
                color = Color.White,
            )
        }

    val pickFromAlbumText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("从相册识别")
        }
}
