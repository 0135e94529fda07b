/*
 * Checks ParkModel and Api against a MockWebServer that answers by request path from a map each
 * test fills, and that records request bodies. Models are built on a shared TokenVault stored
 * under a separate key; the helper waits for each model's first refresh, and the models' scopes
 * are cancelled after each test. The tests cover checks on the Apple web sign-in ticket, which
 * failures drop it, owner matching of WeChat callbacks, pruning of saved orders, and how API
 * errors and a 401 surface.
 */
package net.syrador.land.nativeapp

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Rules of sign-in, payments and the API client, against a server whose replies each test sets. */
@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    private val bodies = ConcurrentHashMap<String, String>()
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is stripped, so replies and bodies are keyed by path alone, and
                // only the last body per path is kept. A path with no reply set gets 404 with an
                // error JSON.
                val path = request.path!!.substringBefore('?')
                bodies[path] = request.body.readUtf8()
                val (code, body) = replies[path] ?: (404 to """{"error":"none"}""")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        start()
    }
    private val vault = TokenVault(app, "apple_web_pending")
    private val models = mutableListOf<ParkModel>()
    private val authorize = "https://appleid.apple.com/auth/authorize"

    /**
     * Polls for up to 10 s and runs pending main-looper tasks between checks so that posted model
     * work can finish.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun model(signedIn: Boolean = false): ParkModel {
        if (signedIn) {
            // Seeds the default vault's token and the profile and wallet replies, so the model
            // starts signed in as u1.
            TokenVault(app).token = "t1"
            replies["/v1/account/profile"] = 200 to """{"user":{"id":"u1"}}"""
            replies["/v1/wallet"] = 200 to """{"credits":5}"""
        }
        return ParkModel(app, Api(app, web.url("/").toString()), vault).also {
            models += it
            // Waits out the initial refresh and clears its message, so assertions see only what
            // the test triggers.
            until { !it.refreshing }
            it.message = ""
        }
    }

    /**
     * Builds the pending-ticket JSON with a 43-character ticket; by default it expires one minute
     * ahead.
     */
    private fun ticket(mode: String = "login", owner: String = "", expires: Long = System.currentTimeMillis() + 60_000) =
        JSONObject().put("ticket", "t".repeat(43)).put("verifier", "v").put("mode", mode).put("owner", owner).put("expires", expires).toString()

    @After
    fun stop() {
        models.forEach { it.viewModelScope.cancel() }
        web.shutdown()
    }

    @Test
    fun appleStartAcceptsOnlyAppleAuthorizeUrlAndUrlSafeTicket() {
        val m = model()
        fun start(url: String, ticket: String) = runCatching {
            replies["/v1/auth/apple/web/start"] = 200 to JSONObject().put("authorizationURL", url).put("ticket", ticket).put("expiresIn", 9999).toString()
            runBlocking { m.prepareAppleSignIn() }
        }
        // This is 43 characters drawn only from the URL-safe Base64 alphabet, the shape a valid
        // ticket has.
        val good = "aZ09-_".padEnd(43, 'x')
        // The rejected URLs are plain http, a lookalike host that merely starts with the real one,
        // and the right host with another path.
        listOf("http://appleid.apple.com/auth/authorize", "https://appleid.apple.com.evil.example/auth/authorize", "https://appleid.apple.com/auth/token")
            .forEach { assertEquals("Apple 登录地址无效", start(it, good).exceptionOrNull()?.message) }
        // The rejected tickets are one character short, one with a trailing '=', and one with '+'
        // as its last character.
        listOf(good.drop(1), "$good=", good.dropLast(1) + "+").forEach { assertEquals("Apple 登录校验信息无效", start(authorize, it).exceptionOrNull()?.message) }
        assertTrue(vault.token.isEmpty() && !m.appleSignInPending)
        // Binding needs a signed-in account, and this model is signed out.
        assertEquals("请先登录当前账号", runCatching { runBlocking { m.prepareAppleSignIn(binding = true) } }.exceptionOrNull()?.message)

        assertEquals("$authorize?state=s", start("$authorize?state=s", good).getOrThrow())
        val saved = JSONObject(vault.token)
        val verifier = saved.getString("verifier")
        // The challenge sent to the server must be the unpadded URL-safe Base64 of SHA-256 over
        // the saved verifier.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(m.appleSignInPending && verifier.matches(Regex("[A-Za-z0-9_-]{43}")))
        assertEquals(challenge, JSONObject(bodies["/v1/auth/apple/web/start"]!!).getString("challenge"))
        // The reply offered expiresIn 9999, yet the saved expiry is at most ten minutes ahead.
        assertTrue(saved.getLong("expires") <= System.currentTimeMillis() + 600_000)
    }

    @Test
    fun resumeDropsExpiredTicketAndBindForAnotherOwnerWithoutPolling() {
        val m = model(signedIn = true)
        // The ticket expired one millisecond ago, so resume must discard it with the expiry
        // message.
        vault.token = ticket(expires = System.currentTimeMillis() - 1)
        m.resumeAppleSignIn()
        assertEquals("Apple 登录已过期，请重新开始", m.message)
        assertTrue(vault.token.isEmpty() && !m.appleSignInPending)
        // A bind ticket for u2 while u1 is signed in is dropped with the account-changed message.
        vault.token = ticket("bind", owner = "u2")
        m.resumeAppleSignIn()
        assertEquals("登录账号已变化，请重新开始", m.message)
        // Neither case may reach the complete endpoint.
        assertTrue(vault.token.isEmpty() && !m.appleSignInPending && !bodies.containsKey("/v1/auth/apple/web/complete"))
    }

    @Test
    fun completeFailureDropsTicketOnlyFor400_401_409_410() {
        val m = model()
        // Each code's error text becomes the message; only 500 keeps the ticket and the pending
        // state for another try.
        listOf(400, 401, 409, 410, 500).forEach { code ->
            replies["/v1/auth/apple/web/complete"] = code to """{"error":"e$code"}"""
            vault.token = ticket()
            m.resumeAppleSignIn()
            until { m.message == "e$code" }
            assertEquals(code == 500, vault.token.isNotEmpty())
            assertEquals(code == 500, m.appleSignInPending)
        }
    }

    @Test
    fun wechatCallbackOfThisOwnerSetsStatusOnce() {
        val m = model(signedIn = true)
        // commit writes synchronously, so the callback is in prefs before the check runs.
        fun callback(owner: String, code: Int) = m.prefs.edit().putString("wechat.callback", JSONObject().put("owner", owner).put("code", code).toString()).commit()
        // Result codes 0, -2 and -1 each map to their own status, and each matching callback is
        // consumed.
        mapOf(0 to "微信已返回，正在核对到账状态…", -2 to "已取消本次支付；如已扣款，请刷新到账状态。", -1 to "微信支付未完成；如已扣款，请刷新到账状态。").forEach { (code, status) ->
            callback("u1", code)
            runBlocking { m.checkWechatPayments() }
            assertEquals(status, m.paymentStatus)
            assertFalse(m.prefs.contains("wechat.callback"))
        }
        // A callback for another owner leaves the previous status in place and stays stored.
        callback("u2", -2)
        runBlocking { m.checkWechatPayments() }
        assertEquals("微信支付未完成；如已扣款，请刷新到账状态。", m.paymentStatus)
        assertTrue(m.prefs.contains("wechat.callback"))
    }

    @Test
    fun wechatOrdersPruneStaleAndPaidKeepOpenAndUnreachable() {
        val m = model(signedIn = true)
        val now = System.currentTimeMillis()
        // The order old is one day and one minute old; the other three are fresh.
        m.prefs.edit().putString("wechat.orders.u1", JSONObject().put("old", now - 86_400_000L - 60_000).put("paid", now).put("open", now).put("lost", now).toString()).commit()
        replies["/v1/payments/wechat/orders/paid"] = 200 to """{"order":{"state":"paid"}}"""
        replies["/v1/payments/wechat/orders/open"] = 200 to """{"order":{"state":"pending"}}"""
        replies["/v1/wallet"] = 200 to """{"credits":65}"""
        runBlocking { m.checkWechatPayments() }
        // lost has no reply set and gets 404; it is kept like the pending order, while the paid
        // and stale orders go.
        assertEquals(setOf("open", "lost"), JSONObject(m.prefs.getString("wechat.orders.u1", "{}")!!).keys().asSequence().toSet())
        assertFalse(bodies.containsKey("/v1/payments/wechat/orders/old"))
        assertEquals("充值成功，BBQ币已到账", m.paymentStatus)
        assertEquals(65.0, m.wallet.getDouble("credits"), 0.0)
    }

    @Test
    fun apiErrorsCarryServerTextOrFallbackAnd401SignsOut() {
        val api = Api(app, web.url("/").toString())
        fun call(code: Int, body: String) = runCatching { replies["/v1/x"] = code to body; runBlocking { api.request("/v1/x") } }
        (call(409, """{"error":"用户名已被使用"}""").exceptionOrNull() as ApiException).let { assertEquals(409 to "用户名已被使用", it.status to it.message) }
        (call(502, "<html>bad gateway</html>").exceptionOrNull() as ApiException).let { assertEquals(502 to "网络请求失败（502），请稍后重试", it.status to it.message) }
        (call(200, """{"ok":false,"error":"余额不足"}""").exceptionOrNull() as ApiException).let { assertEquals(200 to "余额不足", it.status to it.message) }
        // A 200 body without ok false is returned as parsed JSON.
        assertEquals(1, call(200, """{"v":1}""").getOrThrow().getInt("v"))

        val m = model(signedIn = true)
        assertTrue(m.signedIn && m.user != null)
        replies["/v1/x"] = 401 to """{"error":"请先登录"}"""
        // A 401 inside action signs the model out and clears the token.
        m.action { m.api.request("/v1/x") }
        until { !m.busy }
        assertEquals("登录已过期，请重新登录", m.message)
        assertTrue(!m.signedIn && m.user == null && m.api.vault.token.isEmpty())
    }
}
