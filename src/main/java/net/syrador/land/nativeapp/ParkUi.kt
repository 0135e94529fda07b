package net.syrador.land.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val forest = Color(0xFF2E5E4E)
val sage = Color(0xFF7FA88A)
val muted = Color(0xFF7A7468)
val ink = Color(0xFF26231E)
val paper = Color(0xFFFBF7EE)
val line = Color(0xFFE6DFD0)

@Composable
fun ParkButton(title: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = forest, contentColor = Color.White),
    ) { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun CoinMark(size: Int, modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.coin_mascot), "BBQ币", modifier.size(size.dp))
}

@Composable
fun SelectionContainerCompat(text: String) {
    SelectionContainer { Text(text, color = ink, fontSize = 15.sp) }
}
