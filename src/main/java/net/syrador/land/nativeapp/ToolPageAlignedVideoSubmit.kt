/*
 * Submits a copy of the block with its kind set to "alignedVideo" through the model.
 */
package net.syrador.land.nativeapp

internal class AlignedImageToVideo(
    private val model: ParkModel,
    private val tool: Tool,
    private val block: Block,
) : () -> Unit {
    override fun invoke() {
model.requestSubmission(tool, block.copy(kind = "alignedVideo"))
    }
}
