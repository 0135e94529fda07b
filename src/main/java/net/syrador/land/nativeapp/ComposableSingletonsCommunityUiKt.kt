/*
 * Supplies a single cached close icon for the community screens, built once through
 * composableLambdaInstance so every caller reuses the same instance.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCommunityUiKt {
    internal val closeIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            1285514118,
            false
        ) @Composable {
            // The explicit 15 dp size shrinks the icon below Icon's default 24 dp, and the ink
            // tint sets its color.
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription =  "关闭",
                modifier = Modifier.size(15.dp),
                tint = ink
            )
        } as @Composable (() -> Unit)
}
