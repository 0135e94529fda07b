/*
 * Builds a catalog from a JSON payload, turning each enabled, non-deleted tool entry into a Tool
 * with its page blocks and each block's choices. Parsing goes through the text, objects and
 * strings helpers, so absent arrays become empty lists and null strings take their fallbacks.
 * Tools come out ordered by sortOrder, while categories keep their JSON order.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

data class Catalog(
    val version: Int,
    val categories: List<Category>,
    val tools: List<Tool>
) {
    companion object {
        fun parse(json: JSONObject): Catalog {
            // Tools are read from "tools", or from "templates" when "tools" is absent; if both are
            // missing, objects() on null yields no tools.
            val items = json.optJSONArray("tools") ?: json.optJSONArray("templates")
            // An entry without "isEnabled" is kept, since that flag defaults to true. A blank
            // coverImageURL falls back to a bundled asset path built from coverFileName. A choice
            // default falls back to its first non-blank value, then to an empty string. sortedBy
            // is stable, so tools with equal sortOrder, including those missing it and read as 0,
            // keep their input order.
            val tools = items.objects().filter { item ->
                item.optBoolean("isEnabled", true) && !item.optBoolean("deleted", false)
            }.map { item ->
                Tool(
                    id = item.text("id"),
                    workflow = item.text("workflowId"),
                    title = item.text("title"),
                    subtitle = item.text("subtitle"),
                    categories = item.optJSONArray("categoryIDs").strings(),
                    cover = item.text("coverImageURL").ifBlank { "file:///android_asset/tool-card-images/${item.text("coverFileName")}" },
                    free = item.optBoolean("isFree"),
                    order = item.optInt("sortOrder"),
                    coverFile = item.text("coverFileName"),
                    blocks = item.optJSONArray("pageBlocks").objects().map { block ->
                        Block(
                            id = block.text("id"),
                            kind = block.text("kind"),
                            title = block.text("title"),
                            subtitle = block.text("subtitle"),
                            placeholder = block.text("placeholder"),
                            required = block.optBoolean("required"),
                            maximum = block.optInt("maximumCount", 14),
                            options = block.optJSONArray("options").objects().map { option ->
                                Choice(
                                    id = option.text("id"),
                                    title = option.text("title"),
                                    values = option.optJSONArray("values").strings(),
                                    default = option.text("defaultValue", option.optJSONArray("values").strings().firstOrNull().orEmpty())
                                )
                            },
                            pricing = block.text("pricingText"),
                            style = block.text("displayStyle"),
                            columns = block.optJSONObject("layout")?.optInt("columns") ?: 0,
                            action = block.optJSONObject("action")
                        )
                    }
                )
            }.sortedBy { it.order }
            // The version comes from "version", then "serverVersion", then 0; for example
            // {"serverVersion": 7} gives version 7.
            return Catalog(
                version = json.optInt("version", json.optInt("serverVersion")),
                tools = tools,
                categories = json.optJSONArray("categories").objects().map { Category(it.text("id"), it.text("title")) }
            )
        }
    }
}
