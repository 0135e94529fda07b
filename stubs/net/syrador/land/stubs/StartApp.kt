// The start command (see README): runs MainActivity under Robolectric against the stand-in server
// (StubServer) on 127.0.0.1, prints what the home screen shows and saves a screenshot to target/start.png.
// Not a test of the app; its name keeps it out of surefire's default *Test pattern.
package net.syrador.land.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import net.syrador.land.nativeapp.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    companion object {
        // Started before the rule launches MainActivity, whose ParkModel reads the base URL at once.
        val server = StubServer().start(Integer.getInteger("stub.port", 0)).also { System.setProperty("bbqb.api.base", it.url) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val titles = server.catalog().getJSONArray("tools").let { all -> (0 until all.length()).map { all.getJSONObject(it).getString("title") } }
        // The home grid is up once any tool card of the catalog shows.
        rule.waitUntil(30_000) { titles.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // The home content and its ad image come from the stand-in; wait a while for them, but show the screen either way.
        runCatching { rule.waitUntil(15_000) { server.requestCount("GET /files/home-ad.png") > 0 } }
        rule.waitForIdle()
        println("stand-in at ${server.url}; home screen shows:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
        val shot = File(System.getProperty("start.shot", "target/start.png"))
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${bitmap.width}x${bitmap.height} -> $shot")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
