/*
 * Supplies the toggle's text as a RowScope extension, so it can fill a button's row content slot.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpandTasksLabel(
    private val tasks: List<CreationTask>,
    private val expandedTasks: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Collapsed, it shows the total count, e.g. seven tasks gives 查看全部（共7条）.
        Text(if (expandedTasks.value) "收起任务" else "查看全部（共${tasks.size}条）")
    }
}
