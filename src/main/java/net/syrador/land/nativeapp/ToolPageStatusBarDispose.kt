/*
 * Registers a dispose callback that hides the status bar again when the effect leaves composition.
 */
package net.syrador.land.nativeapp

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 销毁时隐藏系统状态栏。 */
internal fun DisposableEffectScope.ToolPageStatusBarDispose(activity: Activity?): DisposableEffectResult {
    return onDispose {
        // With a null activity, the callback does nothing.
        activity?.let {
            WindowCompat.getInsetsController(it.window, it.window.decorView)
                .hide(WindowInsetsCompat.Type.statusBars())
        }
    }
}
