package net.syrador.land.nativeapp

/** `index -> content-type` lambda for LazyVerticalGrid `items`. */
class ItemContentTypeAt(
    private val contentType: (Tool) -> Any?,
    private val items: List<Tool>,
) : (Int) -> Any? {

    /**
     * Null is a valid content type; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
