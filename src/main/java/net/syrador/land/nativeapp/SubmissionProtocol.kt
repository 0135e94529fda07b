/*
 * Turns a tool and its form values into submission fields: a template id, a parameter map tagged
 * with the current step, and a semicolon-joined summary of the recognised keys.
 */
package net.syrador.land.nativeapp

object SubmissionProtocol {
    /**
     * Unlisted workflows fall back to tool.id.
     */
    fun templateId(tool: Tool): String = mapOf(
        "image.beauty.v1" to "one_click_beauty",
        "image.hd.v1" to "one_click_hd",
        "image.generate.v1" to "ai_generate",
        "image.director.ecommerce.v1" to "ecommerce_model",
        "image.director.photo-recreation.v1" to "photo_recreation",
        "image.director.photo-expansion.v1" to "photo_expansion",
        "image.director.fashion.v1" to "fashion_designer",
        "image.avatar.v1" to "q_avatar",
    )[tool.workflow] ?: tool.id

    /**
     * Writes into a copy, so the caller's map is unchanged, and an existing submissionStep entry
     * is overwritten.
     */
    fun parameters(tool: Tool, step: String, values: Map<String, String>): Map<String, String> =
        values.toMutableMap().also { parameters ->
            parameters["submissionStep"] = step
            if (tool.workflow == "image.director.photo-recreation.v1") {
                // Any step other than "samePhoto" gets the second label.
                parameters["mode"] = if (step == "samePhoto") "生成同款" else "扩展生图"
            }
        }

    /**
     * Keys not listed, submissionStep among them, are dropped, and unmatched values take the
     * default. For example, quantity "3张" keeps only digits and gives quantity=3, and a value with
     * no digits gives 1. Entries follow the map's iteration order.
     */
    fun summary(p: Map<String, String>): String = p.mapNotNull { (key, value) ->
        when (key) {
            "imageModel" -> "image_model=${mapOf("G2.5快" to "gpt25_fast","G2.5精" to "gpt25_precise")[value] ?: "banana2"}"
            "hdMode" -> "hd_mode=${mapOf("老照片修复" to "old_photo","老照片修复上色" to "old_photo_colorize")[value] ?: "natural"}"
            "beautyLevel" -> "beauty_level=${mapOf("高P" to "high_retouch","中P" to "medium_retouch")[value] ?: "light_retouch"}"
            "mode" -> "mode=${if (value == "扩展生图") "expand" else "same_style"}"
            "resolution" -> "resolution=${value.uppercase()}"
            "ratio" -> "ratio=${if (value in listOf("原图","Auto")) "auto" else value}"
            "quantity" -> "quantity=${value.filter(Char::isDigit).toIntOrNull() ?: 1}"
            else -> null
        }
    }.joinToString(";")
}
