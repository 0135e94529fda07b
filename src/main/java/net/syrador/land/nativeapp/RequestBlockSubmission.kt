/*
 * Callback that asks ParkModel.requestSubmission to submit its captured tool and block.
 */
package net.syrador.land.nativeapp

internal class WorkflowSubmit(private val m: ParkModel, private val t: Tool, private val b: Block) : () -> Unit {
    override fun invoke() = m.requestSubmission(t, b)
}
