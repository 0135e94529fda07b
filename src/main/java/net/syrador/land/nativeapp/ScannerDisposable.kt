/*
 * Builds the dispose step for a DisposableEffect. It detaches the lifecycle observer and turns off
 * the scanner's torch and camera when the effect leaves composition.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.journeyapps.barcodescanner.BarcodeView

fun ScannerDisposable(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
    scanner: BarcodeView,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        scanner.setTorch(false)
        scanner.pause()
    }
}
