package net.syrador.land.nativeapp

/** Default per-item lambda of the grid's `items`: `null` for every item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Stateless singleton shared by every grid; the item is never read.
     */
    override fun invoke(item: Any?): Nothing? = null
}
