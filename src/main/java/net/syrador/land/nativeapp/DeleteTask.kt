/*
 * Callback that hands its captured creation task to ParkModel.deleteTask when invoked.
 */
package net.syrador.land.nativeapp

internal class DeleteTask(private val m: ParkModel, private val task: CreationTask) : () -> Unit {
    override fun invoke() = m.deleteTask(task)
}
