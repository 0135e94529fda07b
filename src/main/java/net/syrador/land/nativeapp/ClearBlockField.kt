/*
 * Callback that empties one block's field by passing an empty string to updateField.
 */
package net.syrador.land.nativeapp

internal class ClearBlockField(private val m: ParkModel, private val t: Tool, private val b: Block) : () -> Unit {
    override fun invoke() = m.updateField(t.id, b.id, "")
}
