/*
 * Sets the shared full-editor flag to false each time it is called.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState

private class ToolPageFullEditorOff(
    private val fullEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
fullEditorState.value = false
    }
}
