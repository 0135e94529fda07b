/*
 * Callback that passes the model and its captured task to previewTask when invoked.
 */
package net.syrador.land.nativeapp

internal class PreviewTask(private val m: ParkModel, private val task: CreationTask) : () -> Unit {
    override fun invoke() = previewTask(m, task)
}
