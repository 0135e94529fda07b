package net.syrador.land.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** LazyVerticalGrid item content: the Tool card at the given index; a click opens the tool. */
class ToolItemContent(
    private val items: List<Tool>,
    private val model: ParkModel,
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index comes from the grid, so items must be the same list the grid counts, or this
        // throws.
        val tool = items[index]
        val context = LocalContext.current
        // Bundled drawable named after the cover file, 0 when there is none.
        val cover = remember(tool.coverFile) {
            // The file extension is dropped, so "lake.webp" looks up drawable "cover_lake"; a name
            // without a dot is used whole.
            context.resources.getIdentifier("cover_${tool.coverFile.substringBeforeLast('.')}", "drawable", context.packageName)
        }
        // The launcher icon stands in when no bundled cover exists, so loading and failed images
        // never leave the card blank.
        val coverOrIcon = if (cover != 0) painterResource(cover) else painterResource(R.mipmap.ic_launcher)
        // Keyed on model and tool, so the click lambda stays the same instance across
        // recompositions.
        val cardClick = remember(model, tool) {
            { model.openTool(tool) }
        }
        // Every shape shares the 16.dp radius so shadow, fill, clip and border line up; clickable
        // follows clip, so its ripple stays inside the corners.
        Column(
            modifier = Modifier
                .shadow(3.dp, RoundedCornerShape(16.dp))
                .background(paper, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .border(2.dp, Color.White, RoundedCornerShape(16.dp))
                .clickable(onClick = cardClick),
        ) {
            // The 1.72 ratio with Crop gives every card the same image height for a given column
            // width.
            AsyncImage(
                model = tool.cover,
                contentDescription = tool.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.72f),
                placeholder = coverOrIcon,
                error = coverOrIcon,
                contentScale = ContentScale.Crop,
            )
            val box = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 10.dp)
            // The fixed 54.dp height keeps text rows equal, so cards in a grid row line up.
            Box(modifier = box) {
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterStart),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = tool.title,
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The 38.dp end padding keeps the subtitle clear of the Free label or coin
                    // mark in the bottom-end corner.
                    Text(
                        text = tool.subtitle,
                        modifier = Modifier.padding(end = 38.dp),
                        color = muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (tool.free) {
                    Text(
                        text = "Free",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(bottom = 8.dp),
                        color = forest,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    CoinMark(28, Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = 7.dp))
                }
            }
        }
    }
}
