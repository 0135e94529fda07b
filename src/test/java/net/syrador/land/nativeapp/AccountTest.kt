/*
 * Drives MainActivity end to end through the Compose UI against the shared test server. The flows
 * are code and password sign-in, Apple web sign-in and binding, the resend countdown, profile
 * edits, sign-out, account deletion and a WeChat recharge. Helpers click the last clickable node
 * with a given text, type into the editable node showing a label, advance the main looper clock
 * and pop the next started intent. Server helpers hand out issued codes, approve Apple states and
 * mark orders paid, so each flow can finish.
 */
package net.syrador.land.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import net.syrador.land.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountTest : AppTestBase() {
    /**
     * Takes the last clickable node that carries the text, since several nodes can carry it.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    /**
     * Finds the editable node by its label or placeholder text.
     */
    private fun type(field: String, text: String) = rule.onNode(hasText(field) and hasSetTextAction()).performTextInput(text)
    /**
     * Advances the Robolectric main looper clock, which runs delayed main-thread work such as
     * polling waits.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Each read pops the next intent the activity started.
     */
    private val started get() = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun codeLoginCarriesGuestDraft() {
        until { shows("AI生图") }
        click("AI生图")
        until { shows("画面描述") }
        type("描述想要的画面，例如：烧烤摊前的一家人，暖色灯光", "海边烧烤")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("开始生成"))
        click("开始生成")
        until { shows("手机验证码登录") }
        click("手机验证码登录")
        // The number is 139 plus the last eight digits of nanoTime, zero-padded; for example,
        // 12345 gives 13900012345, so reruns rarely reuse a number.
        val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        type("手机号", phone)
        click("获取验证码")
        // Requesting a code first needs the agreement to be accepted.
        until { shows("请阅读并同意") }
        click("同意并继续")
        until { server.lastCode(phone) != null }
        // A wrong code goes in first, to see the error and that the form stays usable.
        type("验证码", "000000")
        click("登录")
        until { shows("验证码错误或已过期") }
        rule.onNodeWithText("000000").performTextClearance()
        type("验证码", server.lastCode(phone)!!)
        click("登录")
        until { model.user != null && model.sheet == null }
        val id = model.user!!.text("id")
        assertEquals(phone, model.user!!.text("phone"))
        // A new account starts with 10 credits.
        assertEquals(10.0, model.wallet.getDouble("credits"), 0.0)
        // The prompt typed as a guest survives sign-in, both in the fields and in the prefs draft
        // keyed by the new user id, and the tool page is reopened.
        assertEquals("海边烧烤", model.fields["ai-generate:prompt"])
        assertTrue(model.prefs.getString("draft.$id.ai-generate", "")!!.contains("海边烧烤"))
        assertEquals("creation" to "ai-generate", model.page to model.selectedToolId)
    }

    @Test
    fun passwordAndAppleWebSignIn() {
        until { shows("AI生图") }
        click("登录")
        // Flips the single toggleable node before a sign-in method is picked.
        rule.onNode(isToggleable()).performClick()
        click("账号密码登录")
        type("用户名", "bbqb")
        type("密码", "wrong-pass")
        click("登录")
        until { shows("账号或密码错误") }
        // The password field shows bullets, so it is found by substring.
        rule.onNodeWithText("•", true).performTextClearance()
        type("密码", StubServer.PASSWORD)
        click("登录")
        until { model.user?.text("id") == StubServer.USER && !model.busy }
        onUi { model.signOut() }
        until { !shows("用户名") }
        click("登录")
        rule.onNode(isToggleable()).performClick()
        click("通过 Apple 登录")
        until { shows("正在等待 Apple 登录…") }
        // The browser intent must target the Apple authorize endpoint.
        val url = Uri.parse(started.dataString)
        assertEquals("appleid.apple.com/auth/authorize", url.host + url.path)
        click("继续")
        until { server.requestCount("POST /v1/auth/apple/web/complete") > 0 }
        // Approval comes after completion polling has begun, so a pending poll must later succeed.
        server.approveApple(url.getQueryParameter("state")!!, "apple-" + System.nanoTime())
        // Each check advances the looper by one second to drive the polling delays.
        until { idle(1); model.user != null && !model.appleSignInPending }
        assertTrue(model.user!!.getBoolean("appleBound"))
    }

    @Test
    fun codeCountdownBlocksResendUntilZero() {
        until { shows("AI生图") }
        click("登录")
        rule.onNode(isToggleable()).performClick()
        click("手机验证码登录")
        type("手机号", "12345")
        click("获取验证码")
        until { shows("请输入正确的手机号") }
        rule.onNodeWithText("12345").performTextClearance()
        type("手机号", "13712345678")
        click("获取验证码")
        until { shows("60s") }
        // The button shows the countdown and stays disabled while it runs.
        rule.onNodeWithText("60s").assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(1000)
        until { shows("59s") }
        // The remaining 59 s bring the count to zero and the label back.
        rule.mainClock.advanceTimeBy(59_000)
        until { shows("获取验证码") }
        val sent = server.requestCount("POST /v1/auth/phone/send-code")
        click("获取验证码")
        // The resend must reach the server exactly once more.
        until { shows("60s") && server.requestCount("POST /v1/auth/phone/send-code") == sent + 1 }
    }

    @Test
    fun profileRenameAvatarPasswordAndBindEmail() {
        signInNewUser()
        val id = model.user!!.text("id")
        click("我的")
        until { shows("用户$id") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("烤友$id")
        click("修改用户名")
        until { model.user?.text("username") == "烤友$id" }
        // Writes an 8×8 PNG into the cache to serve as the picked avatar.
        val png = File(rule.activity.cacheDir, "a.png").apply { writeBytes(StubServer.png(8, 8, 0xFF0000)) }
        rule.onNodeWithContentDescription("头像").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the intercepted picker with the file URI.
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The upload is done once the avatar URL points at the test server.
        until { model.user!!.text("avatarURL").startsWith(server.url) }
        click("设置登录密码")
        type("新密码", "grill999")
        type("再次输入新密码", "grill999")
        click("保存用户名和密码")
        until { model.user!!.getBoolean("hasPassword") }
        click("绑定手机号或邮箱")
        until { shows("绑定账号") }
        // Selects the second selectable option, after which an email is entered.
        rule.onAllNodes(isSelectable())[1].performClick()
        val email = "u$id@bbq.test"
        type("邮箱", email)
        click("获取验证码")
        until { server.lastCode(email) != null }
        type("验证码", server.lastCode(email)!!)
        click("确认绑定")
        until { shows("邮箱：$email") }
    }

    @Test
    fun appleBindThenSignOutClearsUserState() {
        signInNewUser()
        // Opening a tool, editing a field and refreshing yields credit notices, which gives
        // sign-out more state to clear.
        onUi { model.openTool(model.catalog.tools.first()); model.updateField("ai-generate", "prompt", "x"); model.refresh() }
        until { model.creditNotices.isNotEmpty() }
        click("我的")
        click("绑定 Apple 账号")
        until { model.appleSignInPending }
        server.approveApple(Uri.parse(started.dataString).getQueryParameter("state")!!, "apple-" + System.nanoTime())
        // Moving through STARTED back to RESUMED lets the resume path finish the approved bind.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { model.user!!.getBoolean("appleBound") && shows("Apple 账号已绑定") }
        rule.onNode(hasText("设置") and hasClickAction()).performScrollTo().performClick()
        click("退出当前账号")
        until { shows("退出登录？") }
        click("退出登录")
        until { !model.signedIn }
        // Sign-out must empty the user, wallet, tasks, fields, media, token and notices, and must
        // return to home.
        assertTrue(model.user == null && model.wallet.length() == 0 && model.tasks.isEmpty() && model.fields.isEmpty() && model.media.isEmpty())
        assertTrue(model.api.vault.token.isEmpty() && model.page == "home")
        assertEquals(emptyList<JSONObject>(), model.creditNotices)
    }

    @Test
    fun deleteAccountAfterConfirm() {
        signInNewUser()
        val id = model.user!!.text("id")
        onUi { model.sheet = "settings" }
        until { shows("注销账号") }
        click("注销账号")
        until { shows("永久注销账号？") }
        click("确认注销")
        until { !model.signedIn && shows("账号已注销") }
        // The deleted account no longer exists on the server.
        assertTrue(runCatching { server.credits(id) }.isFailure)
    }

    @Test
    fun rechargeOrderPaidThenRefreshShowsCreditsUntilSignOut() {
        signInNewUser()
        val id = model.user!!.text("id")
        // Picks the 10.00 package, whose pay button reads ¥6.
        click("10.00")
        until { shows("微信支付 ¥6") }
        click("微信支付 ¥6")
        until { model.paymentStatus.startsWith("请在微信完成支付") }
        val page = started
        // Payment opens WechatH5Activity with a URL that ends in the order id saved in prefs.
        assertEquals(WechatH5Activity::class.java.name, page.component!!.className)
        val order = JSONObject(model.prefs.getString("wechat.orders.$id", "{}")!!).keys().next()
        assertTrue(page.getStringExtra("paymentUrl")!!.endsWith("/$order"))
        server.markOrderPaid(order)
        click("刷新到账状态")
        // Refresh finds the order paid and shows the new balance of 70.
        until { shows("充值成功，BBQ币已到账") && shows("余额 70.00 BBQ币") }
        assertEquals(70.0, server.credits(id), 0.0)
        onUi { model.signOut() }
        // Sign-out also clears the payment status.
        assertEquals("", model.paymentStatus)
    }
}
