package net.syrador.land.nativeapp

import androidx.compose.ui.geometry.Offset

/** One annotation mark: kind is "标记" (pin), "框选" (box) or a free stroke; points are 0–1 fractions. */
data class MarkStroke(val kind: String, val points: List<Offset>)
