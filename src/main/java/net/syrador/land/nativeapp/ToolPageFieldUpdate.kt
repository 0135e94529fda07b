/*
 * Passes each new field value to the model under this tool's id and this block's id.
 */
package net.syrador.land.nativeapp

internal class ToolPageFieldUpdate(
    private val model: ParkModel,
    private val tool: Tool,
    private val block: Block,
) : (String) -> Unit {
    override fun invoke(value: String) {
model.updateField(tool.id, block.id, value)
    }
}
