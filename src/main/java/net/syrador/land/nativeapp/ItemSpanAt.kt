/*
 * Adapts a per-Tool span function to the index-based span lambda the grid expects, looking up each
 * index in the captured list before delegating.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** `(span scope, index) -> span` lambda for LazyVerticalGrid `items`. */
class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Tool) -> GridItemSpan,
    private val items: List<Tool>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(spanScope, items[index])
}
