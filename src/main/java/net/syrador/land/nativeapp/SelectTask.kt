/*
 * Callback that stores its captured task as the model's selectedTask when invoked.
 */
package net.syrador.land.nativeapp

internal class SelectTask(private val m: ParkModel, private val task: CreationTask) : () -> Unit {
    override fun invoke() { m.selectedTask = task }
}
