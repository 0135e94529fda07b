/*
 * Callback that flips the expandedTasks flag, so successive calls alternate between expanded and
 * collapsed.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState

private class ToggleExpandedTasks(private val expandedTasks: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expandedTasks.value = !expandedTasks.value
    }
}
