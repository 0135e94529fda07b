/*
 * Compose screens for a community sheet: sending credits to a friend, showing an invite code with
 * its rewards, and a utility page that shows either wallet transactions or a scanned code.
 * CommunityPage chooses one of three private pages from a page string. Each page keeps its own
 * remembered state, loads data in a LaunchedEffect when it appears, and closes by setting
 * model.sheet to null through SheetHeader. Sending and verifying work is run through model.action,
 * and some helpers are given MutableState holders so they can write their results back into the
 * page. CompactInput, CommunityButton, CommunityCard and creditsText give the pages shared styling
 * and two-decimal number text.
 */
package net.syrador.land.nativeapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * The title takes all remaining width through weight(1f), so long titles wrap and the round close
 * button stays at the right edge; onClose is the header's only action.
 */
@Composable
fun SheetHeader(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = forest, fontSize = 27.sp, fontWeight = FontWeight.Black)
        IconButton(onClick = onClose, modifier = Modifier.size(38.dp).background(Color.White.copy(alpha = .85f), CircleShape)) {
            Text("×", color = forest, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun GiftPage(model: ParkModel) {
    var recipient by remember { mutableStateOf("") }
    // amount, note, error, success and sending keep their MutableState holders as well as
    // delegates, because sendGift is handed the holders and writes to them after the request,
    // which recomposes this page.
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val successState = remember { mutableStateOf("") }
    var success by successState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // A fresh key whenever the recipient, amount or note changes
    val idempotencyKey = remember(recipient, amount, note) { java.util.UUID.randomUUID().toString() }
    // Uses giftableCredits if the wallet has it, otherwise credits, otherwise 0.0; with 0.0 every
    // positive amount fails the balance check below.
    val giftable = model.wallet.optDouble("giftableCredits", model.wallet.optDouble("credits", 0.0))
    // Runs once when the page enters composition; a failed load shows its message in the error
    // line instead of throwing.
    LaunchedEffect(Unit) { runCatching { model.loadAccount() }.onFailure { error = it.message.orEmpty() } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SheetHeader("赠送好友") { model.sheet = null }
        CommunityCard(spacing = 8) {
            Text("可赠送余额", color = muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("${creditsText(giftable)} BBQ币", color = forest, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("新用户赠送、活动奖励和充值所得均可转赠", color = muted, fontSize = 12.sp)
        }
        CommunityCard {
            Text("好友BBQB ID", fontWeight = FontWeight.Bold)
            // Editing the recipient clears any error, but editing the amount or note leaves it in
            // place.
            CompactInput(recipient, { recipient = it; error = "" }, "例如 1001", KeyboardType.Number)
            Text("赠送数量", fontWeight = FontWeight.Bold)
            CompactInput(amount, { amount = it }, "支持两位小数", KeyboardType.Decimal)
            Text("备注（选填）", fontWeight = FontWeight.Bold)
            // take(30) counts UTF-16 chars, so pasted text is cut to the first 30 chars as it is
            // entered.
            CompactInput(note, { note = it.take(30) }, "给好友说句话，最多30字")
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        if (success.isNotBlank()) Text(success, color = forest, fontWeight = FontWeight.Bold)
        // Both messages are cleared first, so each tap shows only the result of this attempt.
        CommunityButton(if (sending) "正在赠送..." else "确认赠送", onClick = {
            error = ""; success = ""
            val target = recipient.trim()
            val credits = amount.replace('，', '.').replace(',', '.').toBigDecimalOrNull()
            when {
                // The ID must be at least 4 chars, all digits, after trimming: "123" and "10a1"
                // are rejected, " 1001 " passes as "1001".
                target.length < 4 || !target.all(Char::isDigit) -> error = "请输入正确的好友BBQB ID"
                // Full-width and ASCII commas become dots, so "1,5" parses as 1.5.
                // stripTrailingZeros lets "1.50" pass (scale 1) and rejects "1.005" (scale 3).
                // "100" becomes 1E+2 with scale -2, which also passes. The balance check compares
                // as Double against giftable.
                credits == null || credits.signum() <= 0 || credits.stripTrailingZeros().scale() > 2 || credits.toDouble() > giftable -> error = "请输入不超过可赠余额的正确数量，最多保留两位小数"
                else -> {
                    // Setting sending first disables the button and changes its label before the
                    // request starts. sendingState is passed on so the helper can change it.
                    sending = true
                    model.action { sendGift(model, target, credits, idempotencyKey, noteState, successState, amountState, errorState, sendingState) }
                }
            }
        }, enabled = !sending)
    }
}

/**
 * A fixed 36dp single-line field. Its visual border and padding come from the modifier, not from a
 * Material text field.
 */
@Composable
fun CompactInput(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    BasicTextField(
        value, onChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(Color.White, RoundedCornerShape(6.dp))
            .border(.5.dp, Color(0xFFD1D1D6), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 0.dp),
        textStyle = TextStyle(color = ink, fontSize = 17.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        decorationBox = { innerField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the value is empty, in the same Box under
                // the real field, so the cursor appears over it.
                if (value.isEmpty()) Text(placeholder, fontSize = 17.sp, color = Color(0xFFC7C7CC))
                innerField()
            }
        },
    )
}

/**
 * Full-width 48dp button in the sage color; enabled = false is how callers block repeat taps.
 */
@Composable
fun CommunityButton(title: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled, shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = sage),
    ) {
        // The icon depends on the exact title text: only these two share labels get a link or QR
        // icon, so changing either label string also drops its icon.
        if (title == "分享邀请链接" || title == "分享邀请二维码") {
            Icon(if (title == "分享邀请链接") Icons.Rounded.Link else Icons.Rounded.QrCode, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * spacing and padding are plain Ints read as dp, for example spacing = 8 gives 8.dp gaps between
 * children.
 */
@Composable
fun CommunityCard(spacing: Int = 12, padding: Int = 18, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White.copy(.78f), RoundedCornerShape(8.dp)).padding(padding.dp), verticalArrangement = Arrangement.spacedBy(spacing.dp), content = content)
}

/**
 * Only "gift" and "invite" match exactly; every other string, including "transactions", goes to
 * UtilityPage.
 */
@Composable
fun CommunityPage(m: ParkModel, page: String) {
    when (page) {
        "gift" -> GiftPage(m)
        "invite" -> InvitePage(m)
        else -> UtilityPage(m, page)
    }
}

/**
 * Locale.ROOT keeps the decimal separator as '.', whatever the device locale is, so 5.0 becomes
 * "5.00".
 */
fun creditsText(value: Double): String =
    String.format(Locale.ROOT, "%.2f", value)

@Composable
private fun InvitePage(model: ParkModel) {
    val context = LocalContext.current
    var invite by remember { mutableStateOf<JSONObject?>(null) }
    var rewards by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Both requests start in parallel inside coroutineScope. If either one throws, the scope
    // cancels the other and the exception reaches the catch. finally clears loading on success and
    // on failure.
    LaunchedEffect(Unit) {
        try {
            coroutineScope {
                val inviteDeferred = async { model.api.request("/v1/referrals/invite") }
                val rewardDeferred = async { model.api.request("/v1/referrals/rewards") }
                // invite is set as soon as its response is awaited, so the code and link can still
                // show if the rewards request fails after that.
                invite = inviteDeferred.await()
                val rewardResponse = rewardDeferred.await()
                val array = rewardResponse.optJSONArray("rewards")
                rewards = buildList {
                    if (array != null) {
                        // Non-object entries are skipped through ?: continue; a missing rewards
                        // array leaves the list empty.
                        for (index in 0 until array.length()) add(array.optJSONObject(index) ?: continue)
                    }
                }
            }
        } catch (caught: Exception) {
            error = caught.message.orEmpty()
        } finally {
            loading = false
        }
    }
    // Both values stay empty until the invite response arrives or if it fails.
    val inviteURL = invite?.let { text(it, "inviteURL") }.orEmpty()
    val code = invite?.let { text(it, "inviteCode") }.orEmpty()
    // The QR bitmap is made again only when the URL changes; a blank URL gives no image.
    val qr = remember(inviteURL) { if (inviteURL.isBlank()) null else inviteQr(inviteURL) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SheetHeader("邀请好友") { model.sheet = null }
        CommunityCard {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("我的邀请码", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Shows "----" while the code is blank, which covers loading and failed loads.
                Text(code.ifBlank { "----" }, color = forest, fontSize = 48.sp, fontWeight = FontWeight.Black)
                qr?.let {
                    Image(it.asImageBitmap(), "邀请二维码", Modifier.size(220.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp))
                    Text("微信扫码可前往注册和下载 App", color = muted, fontSize = 12.sp)
                }
                Text("好友完成首次创作后，双方各得5个BBQ币。Apple 登录用户无需额外绑定手机号或设置密码；其他登录方式需完成账号验证。", color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
                // Both share buttons appear only once an invite URL is known.
                if (inviteURL.isNotBlank()) {
                    // The text message puts the code and the URL together in one string.
                    // createChooser lets the user pick which app receives it.
                    CommunityButton("分享邀请链接", onClick = {
                        val message = "好友ID $code 邀请你加入BBQB乐园。完成首次创作后，我们各奖励5个BBQ币。\n$inviteURL"
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "加入BBQB乐园"))
                    })
                    // The poster share goes through model.action, unlike the link share, which
                    // starts its chooser directly.
                    CommunityButton("分享邀请二维码", onClick = { model.action { shareInvitePoster(context, inviteURL, code) } })
                }
            }
        }
        CommunityCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val inviteResponse = invite
                // optInt gives 0 for a missing key, and a null invite also gives 0. The third
                // column is the fixed text "不限".
                listOf(
                    (inviteResponse?.optInt("used") ?: 0).toString() to "已邀请",
                    (inviteResponse?.optInt("rewarded") ?: 0).toString() to "已获奖励",
                    "不限" to "邀请人数",
                ).forEachIndexed { index, (value, label) ->
                    if (index > 0) VerticalDivider(Modifier.height(42.dp))
                    // Equal weights split the row into three equal columns between the dividers.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value, color = forest, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
        CommunityCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("奖励列表", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            // The empty message waits until loading ends, so it never shows together with the
            // spinner.
            if (rewards.isEmpty() && !loading) Box(Modifier.fillMaxWidth().heightIn(min = 52.dp), contentAlignment = Alignment.Center) {
                Text("还没有邀请奖励记录", color = muted, fontSize = 13.sp)
            }
            rewards.forEach { reward ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Rewards of type referral_recharge_reward get the gift icon; every other type
                    // gets the person-add icon.
                    Icon(
                        if (text(reward, "type") == "referral_recharge_reward") Icons.Rounded.CardGiftcard else Icons.Rounded.PersonAdd,
                        null, tint = forest, modifier = Modifier.width(30.dp),
                    )
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(text(reward, "title"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Falls back to the invitee's ID when the username is blank.
                        val name = text(reward, "inviteeUsername").ifBlank { "BBQB ID ${text(reward, "inviteeId")}" }
                        // The subtitle depends only on whether rechargeCredits is present and
                        // non-null, not on its value.
                        val subtitle = if (reward.has("rechargeCredits") && !reward.isNull("rechargeCredits")) "带来的邀请奖励" else "完成首次创作"
                        // An ISO time such as "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM" by
                        // swapping the T for a space and keeping 16 chars.
                        Text("$name$subtitle · ${text(reward, "createdAt").replace('T', ' ').take(16)}", color = muted, fontSize = 12.sp)
                    }
                    Text("+${creditsText(reward.optDouble("amount"))}", color = Color(0xFFF08A56), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(color = line)
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}

@Composable
private fun UtilityPage(model: ParkModel, page: String) {
    val context = LocalContext.current
    // The same state holds the transaction list on the transactions page and the verify result on
    // the scan page. That is why the holder itself is passed to verifyAntiCounterfeit.
    val transactionsState = remember { mutableStateOf<JSONObject?>(null) }
    var transactions by transactionsState
    // Fetches only on the transactions page, again whenever page changes; failures go to
    // model.handle instead of the screen.
    LaunchedEffect(page) { if (page == "transactions") runCatching { transactions = model.api.request("/v1/wallet/transactions") }.onFailure(model::handle) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SheetHeader(if (page == "transactions") "BBQ币记录" else "扫码结果") { model.sheet = null }
        if (page == "transactions") objects(transactions?.optJSONArray("transactions")).forEach { item ->
            CommunityCard {
                Text(text(item, "description").ifBlank { text(item, "type") })
                // The credits field is passed as the fallback argument for amount.
                Text(text(item, "amount", text(item, "credits")))
                Text(text(item, "createdAt"), color = muted, fontSize = 12.sp)
            }
        } else {
            val scanValue = model.fields["scan"].orEmpty()
            SelectionContainer { Text(scanValue, color = ink, fontSize = 15.sp) }
            // Parsing is wrapped so a bad scan leaves scanUrl null. Only an https scheme shows the
            // open button; http and other schemes show only the text.
            val scanUrl = runCatching { Uri.parse(scanValue) }.getOrNull()
            if (scanUrl?.scheme == "https") CommunityButton("打开链接", onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, scanUrl)) })
            // Signed-out users are sent to the login sheet instead of seeing the verify button.
            if (!model.signedIn) CommunityButton("登录后继续", onClick = { model.sheet = "login" })
            else {
                // A verify result stored in transactionsState makes the claim card below appear.
                // Both buttons are disabled while model.busy is set.
                CommunityButton("核验 BBQB 防伪码", onClick = { model.action { verifyAntiCounterfeit(model, scanValue, transactionsState) } }, enabled = !model.busy)
                transactions?.let {
                    CommunityCard {
                        Text(text(it, "productName"), fontWeight = FontWeight.Bold)
                        // The reward is shown as the raw Double, not through creditsText, so 5.0
                        // shows as "5.0".
                        Text("可领取 ${it.optDouble("rewardCredits")} BBQ币")
                        CommunityButton("确认领取", onClick = { model.action { redeemAntiCounterfeit(model, scanValue) } }, enabled = !model.busy)
                    }
                }
            }
        }
    }
}
