package net.syrador.land.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val account = ComposableSingletonsAccountUiKt

/** Content of the sign-in sheet (model.sheet == "login"); closing sets model.sheet = null. */
@Composable
fun LoginSheet(model: ParkModel) {
    val scope = rememberCoroutineScope()
    // "" lists the login methods; "code" signs in by phone or email code; "password" by username.
    var method by remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("phone") }
    val identity = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    fun agreedThen(run: () -> Unit) { if (agreed) run() else pending = run }
    fun choose(next: String, nextMode: String) {
        method = next; mode.value = nextMode
        identity.value = ""; code.value = ""; challenge.value = ""; error.value = ""
        sending.value = false; countdown.intValue = 0
    }
    Tick(countdown)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { account.dragHandle() }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (method != "") IconButton({ choose("", "phone") }, content = account.backToMethodsIcon)
            Text("登录", Modifier.weight(1f), color = forest, fontSize = 27.sp, fontWeight = FontWeight.Black)
            IconButton({ model.sheet = null }, content = account.closeLoginIcon)
        }
        when (method) {
            "code" -> {
                val phone = mode.value == "phone"
                CompactInput(identity.value, { identity.value = it }, if (phone) "手机号" else "邮箱", if (phone) KeyboardType.Phone else KeyboardType.Email)
                CodeRow(code.value, { code.value = it }, countdown.intValue, !sending.value && identity.value.isNotBlank()) {
                    agreedThen { scope.launch { sendLoginCode(mode, identity, sending, error, model, challenge, countdown) } }
                }
                ParkButton("登录", {
                    agreedThen { model.message = ""; model.login(mode.value, identity.value.trim(), code.value.trim(), challenge.value) }
                }, enabled = !model.busy && identity.value.isNotBlank() && code.value.isNotBlank())
            }
            "password" -> {
                CompactInput(username, { username = it }, "用户名")
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), placeholder = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                ParkButton("登录", {
                    agreedThen { model.message = ""; model.login("password", username.trim(), password, "") }
                }, enabled = !model.busy && username.isNotBlank() && password.isNotEmpty())
            }
            else -> {
                ParkButton("手机验证码登录", { choose("code", "phone") })
                ParkButton("邮箱验证码登录", { choose("code", "email") })
                CommunityButton("账号密码登录", { choose("password", "phone") })
                if (model.appleSignInAvailable && !model.appleSignInPending) AppleButton("通过 Apple 登录", !model.busy) { agreedThen { model.startAppleSignIn(false) } }
            }
        }
        ApplePending(model)
        if (error.value.isNotBlank()) Text(error.value, color = muted, fontSize = 13.sp)
        if (model.message.isNotBlank()) Text(model.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(agreed, { agreed = it }, colors = CheckboxDefaults.colors(checkedColor = forest, uncheckedColor = muted))
            Text("我已阅读并同意《用户协议》和《隐私政策》", color = muted, fontSize = 13.sp)
        }
    }
    pending?.let { run ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton({ agreed = true; pending = null; run() }, content = account.agreeAndContinueLabel) },
            dismissButton = { TextButton({ pending = null }, content = account.agreementCancelLabel) },
            title = account.agreementTitle,
            text = account.agreementMessage,
        )
    }
}

/** Content of the phone/email/Apple binding sheet (model.sheet == "bind"). */
@Composable
fun BindSheet(model: ParkModel) {
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("phone") }
    val value = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { account.dragHandle() }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("绑定账号", Modifier.weight(1f), color = forest, fontSize = 27.sp, fontWeight = FontWeight.Black)
            IconButton({ model.sheet = null }, content = account.closeBindIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            listOf("phone" to "手机号", "email" to "邮箱").forEach { (id, title) ->
                RadioButton(kind == id, { kind = id; value.value = ""; challenge.value = ""; code.value = ""; note.value = "" })
                Text(title, color = ink)
                Spacer(Modifier.width(12.dp))
            }
        }
        CompactInput(value.value, { value.value = it }, if (kind == "phone") "手机号" else "邮箱", if (kind == "phone") KeyboardType.Phone else KeyboardType.Email)
        CodeRow(code.value, { code.value = it }, 0, !working && value.value.isNotBlank()) {
            working = true
            scope.launch { sendBindCode(model, kind, value, challenge, note); working = false }
        }
        ParkButton("确认绑定", {
            working = true
            scope.launch { verifyBindCode(model, kind, challenge, code, note); working = false }
        }, enabled = !working && challenge.value.isNotEmpty() && code.value.isNotBlank())
        if (note.value.isNotBlank()) Text(note.value, color = muted, fontSize = 13.sp)
        if (model.appleSignInAvailable && !model.appleSignInPending) AppleButton("通过 Apple 绑定", !model.busy) { model.startAppleSignIn(true) }
        ApplePending(model)
        if (model.message.isNotBlank()) Text(model.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}

/** Counts the resend wait down once a second while it is above zero. */
@Composable
private fun Tick(countdown: MutableIntState) {
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) { delay(1000); countdown.intValue -= 1 }
    }
}

@Composable
private fun CodeRow(code: String, onCode: (String) -> Unit, countdown: Int, enabled: Boolean, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { CompactInput(code, onCode, "验证码", KeyboardType.Number) }
        Spacer(Modifier.width(10.dp))
        Button(
            onSend, Modifier.height(36.dp), enabled = enabled && countdown == 0, shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = sage),
            content = if (countdown > 0) ({ Text("${countdown}s", fontSize = 13.sp) }) else account.sendCodeLabel,
        )
    }
}

@Composable
private fun AppleButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Black, contentColor = Color.White)) {
        Image(painterResource(R.drawable.apple_sign_in), null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** While a web Apple sign-in waits, "继续" polls again and "取消" drops the ticket. */
@Composable
private fun ApplePending(model: ParkModel) {
    if (!model.appleSignInPending) return
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("正在等待 Apple 登录…", Modifier.weight(1f), color = muted, fontSize = 14.sp)
        TextButton({ model.resumeAppleSignIn() }, content = account.resumeAppleLabel)
        TextButton({ model.cancelAppleSignIn() }, content = account.cancelAppleLabel)
    }
}
