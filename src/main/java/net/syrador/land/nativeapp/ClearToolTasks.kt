/*
 * Callback that forwards its captured tool and block to ParkModel.clearToolTasks when invoked.
 */
package net.syrador.land.nativeapp

internal class ClearBlockTasks(private val m: ParkModel, private val t: Tool, private val b: Block) : () -> Unit {
    override fun invoke() = m.clearToolTasks(t, b)
}
