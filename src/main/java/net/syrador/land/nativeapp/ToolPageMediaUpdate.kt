/*
 * Forwards the picked media Uris to the model along with the tool id and the whole block.
 */
package net.syrador.land.nativeapp

import android.net.Uri

internal class ReplacementPicked(
    private val model: ParkModel,
    private val tool: Tool,
    private val block: Block,
) : (List<Uri>) -> Unit {
    override fun invoke(value: List<Uri>) {
model.updateMedia(tool.id, block, value)
    }
}
