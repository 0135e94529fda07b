/*
 * Holds one block's data: kind, labels, required flag, maximum, choices, pricing, style, columns
 * and an optional action object.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

data class Block(
  val id: String,
  val kind: String,
  val title: String,
  val subtitle: String,
  val placeholder: String,
  val required: Boolean,
  val maximum: Int,
  val options: List<Choice>,
  val pricing: String,
  val style: String,
  val columns: Int,
  val action: JSONObject?
)
