/*
 * Shows placeholder text in the top-left corner behind a text field's inner content while the
 * field's value is empty.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

@Composable
internal fun ToolPageFieldBox(
    value: String,
    waiting: Boolean,
    block: Block,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The placeholder is drawn only while the value is empty. Because inner is drawn after it,
        // the inner content sits on top.
        if (value.isEmpty()) {
            Text(
                if (waiting) {
                    "导演正在撰写剧本，请稍候"
                } else {
                    // A blank block placeholder falls back to a prompt built from the block title.
                    block.placeholder.ifBlank { "请输入${block.title}" }
                },
                color = muted.copy(alpha = 0.72f),
                fontSize = 14.sp,
            )
        }
        inner()
    }
}
