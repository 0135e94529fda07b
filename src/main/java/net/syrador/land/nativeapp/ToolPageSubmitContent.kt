/*
 * Draws a button label as an icon stacked above one bold line of text. Both the icon and the text
 * depend on primary: a motion-photo icon when it is set, a refresh icon when it is not.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MotionPhotosOn
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.ToolButtonLabel(primary: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, since the text below it already names the action.
        Icon(
            imageVector = if (primary) Icons.Rounded.MotionPhotosOn else Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Text(
            text = if (primary) "图片转Live" else "重新生成",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
