/*
 * Holds fixed composable lambdas for the tasks screen: button labels, a close icon, and the title
 * and body of the clear-tasks dialog, each created once as an object property.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stateless composable pieces reused by the tasks screen.
internal object ComposableSingletonsTasksUiKt {

    /**
     * The RowScope receiver fits a Row-based slot such as a button's content; bold text in a fixed
     * ARGB color sets this action apart.
     */
    val clearAllLabel: @Composable (RowScope.() -> Unit) = { Text(text = "全清", fontSize = 14.sp, color = Color(0xFFF08A56), fontWeight = FontWeight.Bold) }

    /**
     * Tinted with forest at 16 dp; the content description labels the icon for screen readers.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, contentDescription = "关闭", modifier = Modifier.size(16.dp), tint = forest) }

    val retryLabel: @Composable (RowScope.() -> Unit) = { Text(text = "重试") }

    val confirmClearLabel: @Composable (RowScope.() -> Unit) = { Text(text = "确认清空") }

    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "取消") }

    val clearTasksTitle: @Composable () -> Unit = { Text(text = "清空创作任务") }

    /**
     * Dialog body: running tasks are kept, and results already saved to the gallery are not
     * affected.
     */
    val clearTasksMessage: @Composable () -> Unit = { Text(text = "将清除所有已完成、失败和已取消的任务。正在运行的任务不会被清除，已经保存到系统相册的结果不会受影响。") }
}
