/*
 * UI tests for the community features: gifting credits, the invite page and its sharing, coin
 * records, scanning QR codes from photos for invites and tags, and credit notices. Each test signs
 * in a new user with signIn, reaches a feature through open from the "我的" tab, and waits on
 * visible text with until. Results are checked both on screen and on the server through
 * server.credits and server.requestCount. pickPhoto drives the photo picker by handing a generated
 * PNG back as the activity result, so no camera is needed. Setup that the UI cannot reach runs on
 * the UI thread inside model.action, and a local flag is polled until the work finishes.
 */
package net.syrador.land.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.journeyapps.barcodescanner.BarcodeView
import java.io.File
import net.syrador.land.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(AndroidJUnit4::class)
class CommunityTest : AppTestBase() {
    /** Signs a new user in; returns the user's id. */
    private fun signIn() = signInNewUser().let { model.user!!.text("id") }

    /**
     * Switches to the "我的" tab and waits until the entry text exists. It scrolls the entry into
     * view before clicking because entries lower in the list may be off screen.
     */
    private fun open(button: String) {
        rule.onNodeWithText("我的").performClick()
        until { shows(button) }
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    /**
     * True only when a node with this text has a dialog ancestor, so the same text on the page
     * behind a sheet does not count.
     */
    private fun inSheet(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    /**
     * Depth-first search of the view tree that returns the first BarcodeView it finds, or null
     * when the subtree has none.
     */
    private fun View.barcode(): BarcodeView? = this as? BarcodeView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.barcode() }
    /**
     * Searches the root of every window and keeps the last match, which is the most recently added
     * window holding a scanner. last() throws when no window holds one.
     */
    private fun barcodeView() = WindowManagerGlobal.getInstance().windowViews.mapNotNull { it.barcode() }.last()

    /**
     * Fills the first three editable nodes as id, amount and note, in that order, so it depends on
     * the form's input order. Each field is cleared first so text from an earlier call in the same
     * test is not appended, and an empty value leaves the field blank.
     */
    private fun gift(id: String, amount: String, note: String = "") {
        val inputs = rule.onAllNodes(hasSetTextAction())
        listOf(id, amount, note).forEachIndexed { i, value ->
            inputs[i].performTextClearance()
            if (value.isNotEmpty()) inputs[i].performTextInput(value)
        }
        rule.onNodeWithText("确认赠送").performScrollTo().performClick()
    }

    /** Answers the "从照片识别" picker with a PNG holding a QR code of [text], or none. */
    private fun pickPhoto(text: String?) {
        // nanoTime gives every call a new file name, so a second pick with the same text is a new
        // URI.
        val file = File(rule.activity.cacheDir, "photo-${System.nanoTime()}.png")
        // A null text writes a plain white 400×400 PNG that holds no QR code.
        if (text == null) file.writeBytes(StubServer.png(400, 400, 0xFFFFFF))
        else file.outputStream().use { inviteQr(text).compress(Bitmap.CompressFormat.PNG, 100, it) }
        until { shows("从照片识别") }
        rule.onNodeWithText("从照片识别").performClick()
        // Robolectric records the picker intent that the click started. receiveResult answers it
        // with RESULT_OK and the file URI as data, as if the user had chosen the photo.
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun giftMovesCreditsToFriend() {
        signIn()
        open("赠送好友")
        // The new user starts with 10.00, and the form must show that balance before sending.
        until { shows("10.00 BBQ币") }
        val before = server.credits(StubServer.FRIEND)
        gift("1002", "2.5", "生日快乐")
        // A gift of 2.5 from 10.00 leaves 7.50 on screen, and the confirmation prints the amount
        // with two decimals.
        until { shows("已向 BBQB ID 1002 赠送 2.50 个BBQ币") && shows("7.50 BBQ币") }
        assertEquals(before + 2.5, server.credits(StubServer.FRIEND), 1e-9)
    }

    @Test
    fun giftChecksIdAndAmountBeforeSending() {
        signIn()
        open("赠送好友")
        until { shows("10.00 BBQ币") }
        // Every invalid input below must be rejected on the device, so this POST count must not
        // change.
        val posts = server.requestCount("POST /v1/wallet/gifts")
        listOf("123", "10a2").forEach { gift(it, "1"); assertTrue(it, shows("请输入正确的好友BBQB ID")) }
        // Covers a non-number, zero, three decimals, and 10.01, which is above the 10.00 balance.
        listOf("abc", "0", "1.234", "10.01").forEach { gift("1002", it); assertTrue(it, shows("请输入不超过可赠余额的正确数量，最多保留两位小数")) }
        assertEquals(posts, server.requestCount("POST /v1/wallet/gifts"))
        val before = server.credits(StubServer.FRIEND)
        // Spaces around the id are trimmed and a comma is accepted as the decimal mark, so "5,10"
        // is sent as 5.10.
        gift(" 1002 ", "5,10")
        until { shows("已向 BBQB ID 1002 赠送 5.10 个BBQ币") }
        assertEquals(before + 5.1, server.credits(StubServer.FRIEND), 1e-9)
    }

    @Test
    fun invitePageShowsServerDataAndSharesLinkAndPoster() {
        val inviter = signIn()
        // The second sign-in leaves the invitee as the current user until the token is switched
        // below.
        val invitee = signIn()
        var done = false
        // As the invitee, binds to the inviter and submits the invite workflow task. It then swaps
        // the vault token to the inviter and reloads the account, so the invite page shows the
        // inviter's data. done is set last, so the wait covers every call.
        onUi {
            model.action {
                model.api.request("/v1/referrals/bind", "POST", JSONObject().put("inviterId", inviter))
                model.api.postJson("/v1/workflow-tasks", mapOf("workflowId" to "wf-invite"), emptyList(), "invite-$invitee")
                repeat(3) { model.api.request("/v1/creation-tasks") }
                model.api.vault.token = server.tokenFor(inviter)
                model.loadAccount()
                done = true
            }
        }
        until { done }
        open("邀请好友")
        until { shows("用户${invitee}完成首次创作", substring = true) }
        assertTrue(shows(inviter) && shows("+5.00"))
        rule.onNodeWithContentDescription("邀请二维码").assertExists()
        assertEquals(2, rule.onAllNodes(hasText("1") and hasAnyAncestor(hasAnyDescendant(hasText("已获奖励")))).fetchSemanticsNodes().size)
        val link = "https://syrador.net/invite/$inviter"
        rule.onNodeWithText("分享邀请链接").performScrollTo().performClick()
        // Sharing opens a chooser, and the real ACTION_SEND intent is carried in its EXTRA_INTENT.
        val text = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, text.action)
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        rule.onNodeWithText("分享邀请二维码").performScrollTo().performClick()
        var poster: Intent? = null
        // The poster is rendered asynchronously. nextStartedActivity hands each intent out once,
        // so the loop keeps it when it arrives.
        until { poster = shadowOf(rule.activity).nextStartedActivity; poster != null }
        // The poster is shared as a content URI from the app's FileProvider. The QR decoded from
        // that image must equal the invite link.
        val uri = poster!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("net.syrador.land.fileprovider", uri.authority)
        assertEquals(link, decodePhotoCode(rule.activity, uri))
    }

    @Test
    fun coinRecordsListWalletTransactions() {
        signIn()
        var sent = false
        // Sends a gift of 1 through the API, so the records hold an outgoing -1 entry next to the
        // starting 10.
        onUi { model.action { model.api.request("/v1/wallet/gifts", "POST", JSONObject().put("recipientId", "1002").put("amount", 1)); sent = true } }
        until { sent }
        open("BBQ币记录")
        until { inSheet("赠送给 BBQB ID 1002") && inSheet("-1") }
        assertTrue(inSheet("新用户赠送") && inSheet("10"))
    }

    @Test
    fun scannedInviteLinkIsKeptAcrossSignInAndBinds() {
        val inviter = signIn()
        // Signs out and opens the scan sheet directly, so the invite is scanned with no user
        // signed in.
        onUi { model.signOut(); model.sheet = "scan" }
        pickPhoto("https://syrador.net/invite/$inviter")
        // A scanned invite while signed out asks for sign-in, and the code waits in
        // PendingInviteStore until binding.
        until { shows("去登录") }
        rule.onNodeWithText("去登录").performClick()
        signIn()
        open("扫一扫")
        until { shows("邀请关系已绑定。完成首次创作并满足账号验证条件后，奖励将自动到账。") }
        onUi { model.action { model.loadAccount() } }
        until { model.user?.text("inviterId") == inviter }
        // After the bind, the pending store holds an empty code.
        assertEquals("", PendingInviteStore(rule.activity).code())
    }

    @Test
    fun scannedTagIsRedeemedOnceAndBlankPhotoSaysSo() {
        val user = signIn()
        open("扫一扫")
        pickPhoto(null)
        until { shows("没有在这张照片里识别到二维码，请上传更清晰的防伪码照片。") }
        // The first tag code the server knows.
        val code = server.tagCodes[0]
        pickPhoto(code)
        until { shows("经典烧烤酱 250g") }
        rule.onNodeWithText("确认兑换").performClick()
        // Redeeming the tag raises the balance from 10.00 to 15.00.
        until { shows("兑换成功，当前余额 15.00 BBQ币") }
        rule.onNodeWithText("继续扫码").performClick()
        pickPhoto(code)
        until { shows("经典烧烤酱 250g") }
        rule.onNodeWithText("确认兑换").performClick()
        // Redeeming the same code a second time is refused, and the balance check below confirms
        // it stays at 15.
        until { shows("该防伪码已兑换过") }
        assertEquals(15.0, server.credits(user), 1e-9)
    }

    @Test
    fun continueScanningAfterAPhotoCodeRestartsTheCamera() {
        signIn()
        // Grants camera permission and registers one camera with Robolectric so the scanner can
        // open it.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        open("扫一扫")
        pickPhoto("不是防伪码")
        until { shows("未找到该防伪码，请确认是BBQB正品标签") }
        // While a photo result is shown, the scanner holds no camera, and "继续扫码" must open it
        // again.
        assertNull(barcodeView().cameraInstance)
        rule.onNodeWithText("继续扫码").performClick()
        until { barcodeView().cameraInstance != null }
    }

    @Test
    fun creditNoticeShowsAndDismissMarksItRead() {
        signIn()
        // Moving to STARTED and back to RESUMED runs the resume path again. The notice is awaited
        // together with refreshing turning false.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { shows("新用户赠送") && !model.refreshing }
        rule.onNodeWithContentDescription("知道了").performClick()
        until { model.creditNotices.isEmpty() && !shows("新用户赠送") }
        var unread = -1
        // Counts the unread notifications on the server, which must drop to zero after dismissal.
        onUi { model.action { unread = model.api.request("/v1/notifications").getJSONArray("notifications").length() } }
        until { unread == 0 }
    }
}
