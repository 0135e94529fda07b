/*
 * When primary is set, requests the generated-image-to-Live step. Otherwise it submits the tool's
 * first block of kind "submit".
 */
package net.syrador.land.nativeapp

internal class ToolPageSubmitAction(
    private val primary: Boolean,
    private val model: ParkModel,
    private val tool: Tool,
) : () -> Unit {
    override fun invoke() {
if (primary) {
                        model.requestGeneratedImageToLive(tool)
                    } else {
                        // Only the first block of kind "submit" is used. If there is none,
                        // invoking this does nothing.
                        val submit = tool.blocks.firstOrNull { it.kind == "submit" }
                        if (submit != null) {
                            model.requestSubmission(tool, submit)
                        }
                    }
    }
}
