/*
 * Holds the media screens' icon and text content lambdas as properties of a singleton object, so
 * each lambda is created once and the same instance is reused wherever it is passed.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content lambdas used by the media screens. */
internal object ComposableSingletonsMediaUiKt {
    /**
     * Icon-only content, so the content description is the only label screen readers get for this
     * action.
     */
    val workActionsIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.MoreHoriz,
                contentDescription = "作品操作",
                tint = Color.White,
            )
        }

    val saveText: @Composable () -> Unit =
        @Composable {
            Text("保存")
        }

    val shareText: @Composable () -> Unit =
        @Composable {
            Text("分享")
        }

    /**
     * The RowScope receiver lets this and clearText be passed where RowScope content is expected,
     * such as a Material3 button's content slot.
     */
    val doneText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("完成")
        }

    val clearText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "清空",
                color = Color(0xFFF08A56),
            )
        }

    val closeScriptEditorIcon: @Composable () -> Unit =
        @Composable {
            // Tinted with the shared forest color rather than white, unlike the actions icon.
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "关闭剧本编辑",
                tint = forest,
            )
        }
}
