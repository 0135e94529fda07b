/*
 * Callback that sets the shared fullEditor flag to true; repeated calls change nothing further.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState

private class OpenFullEditor(private val fullEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fullEditor.value = true
    }
}
