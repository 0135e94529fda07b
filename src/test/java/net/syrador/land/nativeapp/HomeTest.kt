/*
 * Tests for the home screen. They cover the catalog grid and its refresh to the server's catalog
 * version, and a home-content poll that runs only while the activity is resumed. They also check
 * that the ad image is downloaded once across reloads and that its shop link asks before opening.
 */
package net.syrador.land.nativeapp

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTestBase() {
    @Test
    fun homeShowsCatalogGridAndRefreshes() {
        until { shows("AI生图") }
        assertTrue(shows("一句话生成图片") && shows("Free"))
        // the catalog refresh takes the stand-in's newer version
        until { model.catalog.version == server.catalog().getInt("version") }
    }

    @Test
    fun foregroundPollRunsWhileResumedAndStopsWhenPaused() {
        until { shows("AI生图") }
        val first = server.requestCount("GET /v1/home-content")
        // Advancing the main looper 13 seconds must let at least one scheduled poll reach the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        until { server.requestCount("GET /v1/home-content") > first }
        // Moving from RESUMED to STARTED pauses the activity, which must stop the poll.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        val paused = server.requestCount("GET /v1/home-content")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        // Gives any request still in flight time to arrive before the count is compared.
        Thread.sleep(300)
        assertEquals(paused, server.requestCount("GET /v1/home-content"))
    }

    @Test
    fun adSlotImageIsDownloadedOnceAndShopLinkAsksFirst() {
        until { model.getHomeAdUri() != null && shows("AI生图") }
        val downloads = server.requestCount("GET /files/home-ad.png")
        // Reloading the home content must reuse the image that was already downloaded, so the
        // download count stays the same.
        onUi { model.action { model.loadHome() } }
        until { !model.busy }
        assertEquals(downloads, server.requestCount("GET /files/home-ad.png"))
        rule.onNodeWithContentDescription("广告").performClick()
        until { shows("打开天猫商品") }
        // The ad first shows a confirmation, and only "去看看" starts the view intent for the product
        // URL.
        rule.onNodeWithText("去看看").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals("https://detail.tmall.com/item.htm?id=1001", opened.dataString)
    }
}
