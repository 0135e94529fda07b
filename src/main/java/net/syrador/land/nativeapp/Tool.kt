package net.syrador.land.nativeapp

/**
 * One creation tool of the catalog; cover is an image URL and coverFile names the bundled cover.
 */
data class Tool(
    val id: String,
    val workflow: String,
    val title: String,
    val subtitle: String,
    val categories: List<String>,
    val cover: String,
    val free: Boolean,
    val order: Int,
    val coverFile: String,
    val blocks: List<Block>
)

/**
 * A catalog category, made of its id and its display title.
 */
data class Category(val id: String, val title: String)
