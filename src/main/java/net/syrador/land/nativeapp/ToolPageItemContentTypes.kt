/*
 * Maps a list index to the content type of the item at that index, so the index must be in range.
 */
package net.syrador.land.nativeapp

class ToolPageItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
