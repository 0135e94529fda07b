/*
 * Supplies a content-type function that returns null for every item.
 */
package net.syrador.land.nativeapp

object ToolPageDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
