/*
 * Supplies a DisposableEffect result whose dispose step does nothing.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.DisposableEffectResult

class PreviewWindowDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
