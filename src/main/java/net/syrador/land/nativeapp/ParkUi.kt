/*
 * Draws the park's Compose UI from one ParkModel. ParkApp chooses between the home grid and an
 * open tool page, adds a bottom bar, and then shows at most one bottom sheet, picked by the
 * model's sheet string. It also shows consent, paid-cancel and full-screen overlay dialogs, each
 * present while a nullable model field is set. Taps write model properties such as page, sheet,
 * selectedToolId, message and the pending fields, or call model methods (often through
 * model.action), and recomposition redraws from those values. Screens move between each other by
 * string keys, so every key set here must match a branch of ParkApp's when.
 */
package net.syrador.land.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Palette shared by these screens and the tool blocks: forest for accents and primary buttons,
 * sage for tinted tiles, muted for secondary text, ink for body text, paper for backgrounds and
 * line for borders and inactive tracks.
 */
val forest = Color(0xFF2E5E4E)
val sage = Color(0xFF7FA88A)
val muted = Color(0xFF7A7468)
val ink = Color(0xFF26231E)
val paper = Color(0xFFFBF7EE)
val line = Color(0xFFE6DFD0)

/**
 * Full-width, 48 dp primary button in forest with bold white text. The caller's enabled flag is
 * passed straight through, and screens usually tie it to the model's busy flags.
 */
@Composable
fun ParkButton(title: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = forest, contentColor = Color.White),
    ) { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Square coin image sized in dp from a plain Int, so CoinMark(20) is 20 dp on each side. The
 * caller's modifier comes first, and the size is appended to it.
 */
@Composable
fun CoinMark(size: Int, modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.coin_mascot), "BBQ币", modifier.size(size.dp))
}

/**
 * Short alias for the shared composable lambdas (labels, icons, dialog titles and texts) that the
 * screens below pass as button content and dialog slots.
 */
private val park = ComposableSingletonsParkUiKt

/** The main screen: home or the open tool, the bottom bar, the sheets and the dialogs the model drives. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParkApp(model: ParkModel) {
    // Back is intercepted only off the home page. It returns to home and clears the selected tool
    // together, so the next tool page never opens with a stale id. On home, back passes through to
    // the activity.
    BackHandler(model.page != "home") { model.page = "home"; model.selectedToolId = null }
    Column(Modifier.fillMaxSize().background(paper)) {
        // The top banner is hidden while a sheet is open, because the sheet draws the banner
        // itself (or, for login and bind, its own message). This keeps a message from showing
        // twice.
        if (model.sheet == null) MessageBanner(model)
        // weight(1f) gives the content all the height left after the banner and the bottom bar,
        // which keeps the bar pinned to the bottom.
        Box(Modifier.weight(1f)) {
            val tool = model.tool
            // The tool page needs both the "creation" page and a resolved tool. If model.tool is
            // null while page is "creation", home is shown instead of an empty screen.
            if (model.page == "creation" && tool != null) ToolPage(model, tool) else HomePage(model)
        }
        // Bottom bar with two entries, each of which only sets model.sheet: "tasks" or "profile".
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.SpaceAround) {
            val colors = ButtonDefaults.textButtonColors(contentColor = forest)
            TextButton({ model.sheet = "tasks" }, colors = colors, content = park.tasksBarItem)
            TextButton({ model.sheet = "profile" }, colors = colors) {
                Icon(Icons.Rounded.Person, null, Modifier.size(17.dp))
                Text("我的", fontSize = 10.sp)
            }
        }
    }
    // Only one sheet can exist because sheet is a single string. A swipe or a scrim tap sets it to
    // null. skipPartiallyExpanded opens the sheet fully at once. The when has no else branch, so
    // an unknown key gives an empty sheet.
    model.sheet?.let { sheet ->
        ModalBottomSheet({ model.sheet = null }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = paper) {
            // The login and bind sheets show the message themselves.
            if (sheet != "login" && sheet != "bind") MessageBanner(model)
            // The "gift", "invite" and "transactions" keys share CommunityPage, which receives the
            // key to pick its content.
            when (sheet) {
                "login" -> LoginSheet(model)
                "bind" -> BindSheet(model)
                "profile" -> ProfileSheet(model)
                "settings" -> SettingsSheet(model)
                "recharge" -> RechargeSheet(model)
                "tasks" -> TasksPage(model)
                "gift", "invite", "transactions" -> CommunityPage(model, sheet)
                "scan" -> ScanPage(model)
            }
        }
    }
    // The dialog stays while pendingAIConsent is non-null. Agreeing calls acceptAIConsent(true).
    // Disagreeing or dismissing only clears the pending value, without calling acceptAIConsent.
    model.pendingAIConsent?.let {
        AlertDialog(
            onDismissRequest = { model.pendingAIConsent = null },
            confirmButton = { TextButton({ model.acceptAIConsent(true) }, content = park.agreeLabel) },
            dismissButton = { TextButton({ model.pendingAIConsent = null }, content = park.disagreeLabel) },
            title = park.aiConsentTitle,
            text = { Text("提交后，你选择的图片、视频和文字会发送到 AI 服务处理，用于生成本次结果。") },
        )
    }
    // Confirming deletes the pending task with confirmCharge = true and then clears the prompt.
    // Dismissing only clears the prompt and leaves the task alone.
    model.pendingPaidCancellation?.let { task ->
        AlertDialog(
            onDismissRequest = { model.pendingPaidCancellation = null },
            confirmButton = { TextButton({ model.deleteTask(task, confirmCharge = true); model.pendingPaidCancellation = null }, content = park.continueCancelLabel) },
            dismissButton = { TextButton({ model.pendingPaidCancellation = null }, content = park.keepTaskLabel) },
            title = park.paidCancelTitle,
            text = park.paidCancelMessage,
        )
    }
    // Full-screen dialogs, so the overlays also cover an open sheet.
    if (model.preview != null) Dialog({ model.preview = null }, DialogProperties(usePlatformDefaultWidth = false)) { PreviewOverlay(model) }
    if (model.comparisonTask != null) Dialog({ model.comparisonTask = null }, DialogProperties(usePlatformDefaultWidth = false)) { ComparisonOverlay(model) }
}

/**
 * Shows model.message in a dark rounded strip, and a blank message draws nothing. The first
 * padding leaves a 12 dp margin outside the strip, and the padding after clickable insets the
 * text, so a tap anywhere on the strip clears the message.
 */
@Composable
private fun MessageBanner(model: ParkModel) {
    if (model.message.isBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(12.dp).background(ink, RoundedCornerShape(12.dp)).clickable { model.message = "" }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(model.message, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
        Text("×", color = Color.White, fontSize = 18.sp)
    }
}

/**
 * Two-column grid in which the header, the optional ad and every credit notice span the full
 * width, followed by one tool per cell. shopLink is local state: tapping the ad only stores the
 * link, and an external app is launched only after the dialog is confirmed.
 */
@Composable
private fun HomePage(model: ParkModel) {
    val tools = model.catalog.tools
    val notices = model.creditNotices
    val context = LocalContext.current
    var shopLink by remember { mutableStateOf<String?>(null) }
    // A null ad URI leaves the ad item out of the grid entirely.
    val ad = model.getHomeAdUri()
    LazyVerticalGrid(
        GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) { HomeHeader(model) }
        if (ad != null) item(key = "ad", span = { GridItemSpan(maxLineSpan) }) {
            // The link comes from the "slot" object of the home payload. When it is blank the
            // image is not clickable, so no dialog can open.
            val link = model.home.optJSONObject("slot")?.text("linkURL").orEmpty()
            AsyncImage(
                ad, "广告", Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(enabled = link.isNotBlank()) { shopLink = link },
                contentScale = ContentScale.FillWidth,
            )
        }
        // The "notice:" prefix keeps notice keys apart from the "header" and "ad" keys in the same
        // grid. Notice ids must still be unique among themselves, because lazy grids require
        // unique keys.
        items(notices.size, key = { "notice:" + notices[it].text("id") }, span = { GridItemSpan(maxLineSpan) }) { NoticeCard(model, notices[it]) }
        // Each tool spans a single column, so tools sit two per row below the full-width items.
        items(tools.size, ItemKeyAt(Tool::id, tools), ItemSpanAt({ _, _ -> GridItemSpan(1) }, tools), ItemContentTypeAt(NullItemKey, tools)) { index ->
            ToolItemContent(tools, model)(this, index)
        }
    }
    shopLink?.let { link ->
        AlertDialog(
            onDismissRequest = { shopLink = null },
            confirmButton = {
                TextButton({
                    shopLink = null
                    // The dialog closes before the launch. A failure, for example when no
                    // installed app handles the URI, goes to model.handle instead of crashing the
                    // screen.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }.onFailure(model::handle)
                }, content = park.openShopLinkLabel)
            },
            dismissButton = { TextButton({ shopLink = null }, content = park.shopLinkCancelLabel) },
            title = park.shopLinkTitle,
            text = park.shopLinkMessage,
        )
    }
}

/**
 * Header art with a pill in the top-right corner. When signed in, the pill shows the credit
 * balance and opens recharge. When signed out, it reads as a login prompt and opens the login
 * sheet.
 */
@Composable
private fun HomeHeader(model: ParkModel) {
    Box(Modifier.fillMaxWidth()) {
        Image(painterResource(R.drawable.home_art), "BBQB 乐园", Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)), contentScale = ContentScale.FillWidth)
        Row(
            Modifier.align(Alignment.TopEnd).padding(10.dp).background(Color.White.copy(alpha = .85f), RoundedCornerShape(50))
                .clickable { model.sheet = if (model.signedIn) "recharge" else "login" }.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinMark(20)
            Spacer(Modifier.width(4.dp))
            // optDouble falls back to 0.0, so a wallet without "credits" shows creditsText(0.0)
            // rather than failing.
            Text(if (model.signedIn) creditsText(model.wallet.optDouble("credits", 0.0)) else "登录", color = ink, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The close button marks the announcement read inside model.action. The body and credits lines are
 * drawn only when non-blank, and credits is shown as its raw text with a "+" prefix.
 */
@Composable
private fun NoticeCard(model: ParkModel, notice: JSONObject) {
    CommunityCard(spacing = 6, padding = 14) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoinMark(24)
            Spacer(Modifier.width(8.dp))
            Text(notice.text("title"), Modifier.weight(1f), color = forest, fontWeight = FontWeight.Bold)
            IconButton({ model.action { markAnnouncementRead(model, notice) } }, Modifier.size(28.dp)) {
                Icon(Icons.Rounded.Close, "知道了", Modifier.size(16.dp), tint = muted)
            }
        }
        if (notice.text("body").isNotBlank()) Text(notice.text("body"), color = ink, fontSize = 14.sp)
        if (notice.text("credits").isNotBlank()) Text("+${notice.text("credits")} BBQ币", color = forest, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ToolPage(model: ParkModel, tool: Tool) {
    // The as? cast yields null when the context is not an Activity, and the status-bar step is
    // then skipped.
    val activity = LocalContext.current as? Activity
    // Keyed on tool.id, so opening another tool reruns this effect. The object returned by
    // ToolPageStatusBarDispose is the dispose handler, which runs when the tool changes or the
    // page leaves composition.
    DisposableEffect(tool.id) {
        activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView).show(WindowInsetsCompat.Type.statusBars()) }
        ToolPageStatusBarDispose(activity)
    }
    val blocks = tool.blocks
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same reset as the BackHandler in ParkApp: back to home with no selected tool.
            IconButton({ model.page = "home"; model.selectedToolId = null }, content = park.toolBackIcon)
            Column {
                Text(tool.title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (tool.subtitle.isNotBlank()) Text(tool.subtitle, color = muted, fontSize = 12.sp)
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // One item per block, keyed by Block.id, so block ids must be unique within a tool. A
            // single footer item always follows the blocks.
            items(
                blocks.size,
                key = ToolPageItemKeys({ (it as Block).id }, blocks),
                contentType = ToolPageItemContentTypes(ToolPageDefaultContentType, blocks),
            ) { index -> ToolItemContent(index, blocks[index], tool, model) }
            item(content = park.serverProgressFooter)
        }
    }
}

/**
 * Title row for sheets. The caller supplies the close control as a slot, so each sheet can wire
 * its own dismiss action.
 */
@Composable
private fun SheetTitle(title: String, close: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = forest, fontSize = 27.sp, fontWeight = FontWeight.Black)
        close()
    }
}

@Composable
private fun ProfileSheet(model: ParkModel) {
    val user = model.user
    // Keyed on user, so the name field is re-seeded from the server username whenever model.user
    // changes. editing, password and confirmation persist only while the sheet stays composed.
    val name = remember(user) { mutableStateOf(user?.text("username").orEmpty()) }
    val editing = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // GetContent returns null when the user cancels, and nothing is uploaded in that case.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.action { uploadAvatar(model, uri) }
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SheetTitle("我的账户") { IconButton({ model.sheet = null }, content = park.closeProfileIcon) }
        if (!model.signedIn) {
            Text("登录后可管理账户、充值和邀请好友", color = muted)
            ParkButton("登录", { model.sheet = "login" })
        } else {
            CommunityCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        user?.text("avatarURL"), "头像",
                        Modifier.size(64.dp).clip(CircleShape).background(line).clickable { avatarPicker.launch("image/*") },
                        placeholder = painterResource(R.mipmap.ic_launcher), error = painterResource(R.mipmap.ic_launcher), contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(user?.text("username").orEmpty().ifBlank { "未设置用户名" }, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("ID ${user?.text("id").orEmpty()}", color = muted, fontSize = 12.sp)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CoinMark(22)
                    Spacer(Modifier.width(6.dp))
                    Text("${creditsText(model.wallet.optDouble("credits", 0.0))} BBQ币", color = forest, fontWeight = FontWeight.Bold)
                }
            }
            CommunityCard {
                CompactInput(name.value, { name.value = it }, "用户名")
                // Sends the trimmed name. The button is disabled while the model is busy or the
                // field is blank.
                CommunityButton("修改用户名", { model.updateUsername(name.value.trim()) }, enabled = !model.busy && name.value.isNotBlank())
                // The password fields appear only after this tap. The save call passes the
                // MutableState holders themselves rather than their values, so
                // saveAccountCredentials can read and write the sheet's fields.
                if (!editing.value) CommunityButton("设置登录密码", { editing.value = true })
                else {
                    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(confirmation.value, { confirmation.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("再次输入新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    // Enabled only when name and password are non-blank. The confirmation field is
                    // not checked here.
                    CommunityButton("保存用户名和密码", { model.action { saveAccountCredentials(model, name, password, editing, confirmation) } }, enabled = !model.busy && name.value.isNotBlank() && password.value.isNotBlank())
                }
            }
            CommunityCard {
                Text("手机号：${user?.text("phone").orEmpty().ifBlank { "未绑定" }}", color = ink)
                Text("邮箱：${user?.text("email").orEmpty().ifBlank { "未绑定" }}", color = ink)
                CommunityButton("绑定手机号或邮箱", { model.sheet = "bind" })
                // Shown only when startAppleSignIn is available, and disabled while the model is
                // busy or a sign-in is already pending.
                if (model.appleSignInAvailable) CommunityButton("绑定 Apple 账号", { model.startAppleSignIn(true) }, enabled = !model.busy && !model.appleSignInPending)
            }
            // Each pair is (sheet key, label). Tapping replaces the profile sheet with that sheet,
            // so these keys must match the branches in ParkApp.
            listOf(
                "recharge" to "充值 BBQ币", "gift" to "赠送好友", "invite" to "邀请好友",
                "transactions" to "BBQ币记录", "scan" to "扫一扫", "settings" to "设置",
            ).forEach { (sheet, title) -> CommunityButton(title, { model.sheet = sheet }) }
        }
    }
}

@Composable
private fun SettingsSheet(model: ParkModel) {
    // Each destructive action first sets a local flag, and the flag shows a confirm dialog. Both
    // flags reset when the sheet leaves composition.
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SheetTitle("设置") { IconButton({ model.sheet = null }, content = park.closeSettingsIcon) }
        if (model.signedIn) {
            CommunityButton("退出当前账号", { confirmSignOut = true })
            // Account deletion is disabled while busy. Sign-out is not gated by busy.
            TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !model.busy, content = park.deleteAccountLabel)
        } else ParkButton("登录", { model.sheet = "login" })
    }
    // The dialogs are drawn outside the Column, so they overlay the sheet. Each confirm button
    // clears its flag before acting. Sign-out calls the model directly, while deletion runs
    // through model.action.
    if (confirmSignOut) AlertDialog(
        onDismissRequest = { confirmSignOut = false },
        confirmButton = { TextButton({ confirmSignOut = false; model.signOut() }, content = park.signOutLabel) },
        dismissButton = { TextButton({ confirmSignOut = false }, content = park.signOutCancelLabel) },
        title = park.signOutTitle,
    )
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton({ confirmDelete = false; model.action { deleteAccount(model) } }, content = park.confirmDeleteLabel) },
        dismissButton = { TextButton({ confirmDelete = false }, content = park.deleteCancelLabel) },
        title = park.deleteAccountTitle,
        text = park.deleteAccountMessage,
    )
}

@Composable
private fun RechargeSheet(model: ParkModel) {
    // Keyed on Unit, so the payment config loads once each time the sheet enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { model.loadWechatConfig() }
    // Products are re-read from the config on every recomposition, so the list fills in when
    // loadWechatConfig updates the model. An empty list shows the placeholder text.
    val products = model.wechatConfig.optJSONArray("products").objects()
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SheetHeader("充值") { model.sheet = null }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoinMark(26)
            Spacer(Modifier.width(8.dp))
            Text("余额 ${creditsText(model.wallet.optDouble("credits", 0.0))} BBQ币", color = forest, fontWeight = FontWeight.Bold)
        }
        if (products.isEmpty()) Text("暂无可用的充值项目", color = muted)
        products.forEach { product ->
            CommunityCard {
                Text(product.text("title"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("${product.text("credits")} BBQ币", color = muted)
                // Each product starts payment with its own id. All product buttons share the
                // paymentBusy flag, so none can start a second payment while it is set.
                ParkButton("微信支付 ¥${product.text("price")}", { model.beginWechatRecharge(product.text("id")) }, enabled = !model.paymentBusy)
            }
        }
        if (model.paymentStatus.isNotBlank()) Text(model.paymentStatus, color = forest)
        // The refresh runs through model.action and is gated by busy, not by paymentBusy.
        TextButton({ model.action { rechargeRefresh(model) } }, Modifier.fillMaxWidth(), enabled = !model.busy, content = park.refreshPaymentLabel)
    }
}
