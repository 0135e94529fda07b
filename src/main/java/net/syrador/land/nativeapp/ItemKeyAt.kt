package net.syrador.land.nativeapp

/** `index -> item-key` lambda for LazyVerticalGrid `items`. */
class ItemKeyAt(
    private val key: (Tool) -> Any,
    private val items: List<Tool>,
) : (Int) -> Any {

    /**
     * Throws IndexOutOfBoundsException outside items; returned keys must be unique within the
     * grid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
