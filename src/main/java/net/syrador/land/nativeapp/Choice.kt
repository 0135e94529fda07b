/*
 * Holds one selectable option of a block, with its values and default.
 */
package net.syrador.land.nativeapp

data class Choice(
    val id: String,
    val title: String,
    val values: List<String>,
    val default: String
)
