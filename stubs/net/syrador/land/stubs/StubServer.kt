// Stand-in for the app's own HTTP API (Api.kt; a run points the JVM property "bbqb.api.base" at it),
// which can't be had here. It runs on 127.0.0.1 only, keeps everything in memory and computes each answer
// from the requests it got: accounts, sign-in codes (made here, read by a run with lastCode), the Apple web
// sign-in (stays "pending" until a run calls approveApple), wallet, gifts, creation tasks (a submission
// turns to success after a few list polls with its uploaded images as results), referrals, anti-counterfeit
// tags, credit notices, and WeChat billing that answers unpaid: only a test's own markOrderPaid(id) pays.
package net.syrador.land.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val catalogFile: File = File("src/main/assets/catalog.json")) : Dispatcher(), Closeable {
    class Upload(val name: String, val fileName: String, val type: String, val bytes: ByteArray)
    class Submission(val path: String, val key: String?, val fields: Map<String, String>, val parts: List<Upload>)

    private class Fail(val status: Int, message: String) : Exception(message)
    private class User(
        val id: String, var username: String, var password: String = "", var phone: String = "", var email: String = "",
    ) {
        var credits = 0L; var giftable = 0L // in cents
        var appleId = ""; var avatarURL = ""; var inviterId = ""; var rewarded = false
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    lateinit var url: String
        private set
    private val random = SecureRandom()
    private var seq = 0
    private var nextUser = 1003
    private val users = linkedMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, JSONObject>()
    private val codes = mutableMapOf<String, String>()
    private val appleTickets = linkedMapOf<String, JSONObject>()
    private val tasks = mutableListOf<JSONObject>()
    private val polls = mutableMapOf<String, Int>()
    private val orders = linkedMapOf<String, JSONObject>()
    private val ledger = mutableListOf<JSONObject>()
    private val notices = mutableListOf<JSONObject>()
    private val rewards = mutableListOf<JSONObject>()
    private val giftReplies = mutableMapOf<String, JSONObject>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    private val served = mutableMapOf<String, Int>()
    private val tags = mapOf(
        "BBQB8K2M4401" to JSONObject().put("productName", "经典烧烤酱 250g").put("sku", "BBQ-S250").put("rewardCredits", 5.0),
        "BBQB7Q9X5502" to JSONObject().put("productName", "香辣烧烤料 100g").put("sku", "BBQ-R100").put("rewardCredits", 3.0),
        "BBQB3H6T6603" to JSONObject().put("productName", "炭烤礼盒").put("sku", "BBQ-GIFT").put("rewardCredits", 10.0),
    )
    private val redeemed = mutableSetOf<String>()
    private val products = listOf(60 to 6, 300 to 30, 980 to 98).map { (credits, price) ->
        JSONObject().put("id", "credits-$credits").put("title", "$credits BBQ币").put("credits", credits).put("price", price)
    }

    private val submitted = mutableListOf<Submission>()
    /** Submissions the three AI endpoints got, oldest first. */
    val submissions: List<Submission> @Synchronized get() = submitted.toList()
    val lastSubmission: Submission? @Synchronized get() = submitted.lastOrNull()
    val tagCodes: List<String> get() = tags.keys.toList()

    init {
        listOf(User(USER, "bbqb", PASSWORD, phone = "13800000001") to 5000L, User(FRIEND, "friend", phone = "13800000002") to 500L)
            .forEach { (user, cents) -> users[user.id] = user; credit(user, cents, true, "signup_gift", "新用户赠送") }
        files["home-ad.png"] = "image/png" to png(690, 260, 0xF08A56)
        files["generated.png"] = "image/png" to png(512, 512, 0x7FA37A)
    }

    fun start(port: Int = 0): StubServer {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
        return this
    }

    override fun close() = server.shutdown()

    // Hooks for a run or a test.
    @Synchronized fun lastCode(identity: String): String? = codes[identity]
    @Synchronized fun lastAppleTicket(): String? = appleTickets.keys.lastOrNull()
    @Synchronized fun approveApple(ticket: String = lastAppleTicket()!!, appleId: String = "apple-0001") {
        appleTickets.getValue(ticket).put("appleId", appleId)
    }
    @Synchronized fun orderIds(): List<String> = orders.keys.toList()
    @Synchronized fun markOrderPaid(id: String) {
        val order = orders.getValue(id)
        if (order.optString("state") == "paid") return
        order.put("state", "paid").put("paidAt", now())
        val cents = order.getLong("credits") * 100
        val user = users[order.getString("userId")] ?: return
        credit(user, cents, true, "recharge", "微信充值 ${order.getString("title")}")
    }
    @Synchronized fun tokenFor(userId: String): String = "stub-${UUID.randomUUID()}".also { tokens[it] = userId }
    @Synchronized fun credits(userId: String): Double = users.getValue(userId).credits / 100.0
    @Synchronized fun requestCount(methodAndPath: String): Int = served[methodAndPath] ?: 0
    fun catalog(): JSONObject = JSONObject(catalogFile.readText()).let { it.put("version", it.optInt("version") + 1) }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val address = request.requestUrl!!
        val method = request.method.orEmpty()
        served.merge("$method ${address.encodedPath}", 1, Int::plus)
        return try {
            route(method, address, request, request.body.readByteArray())
        } catch (failure: Fail) {
            reply(JSONObject().put("error", failure.message), failure.status)
        } catch (error: Exception) {
            reply(JSONObject().put("error", "服务器内部错误：$error"), 500)
        }
    }

    private fun route(method: String, address: HttpUrl, r: RecordedRequest, raw: ByteArray): MockResponse {
        val path = address.encodedPath
        val s = address.pathSegments
        val body = if (r.getHeader("Content-Type").orEmpty().startsWith("application/json"))
            runCatching { JSONObject(String(raw)) }.getOrElse { JSONObject() } else JSONObject()
        val ok = JSONObject().put("ok", true)
        return when {
            method == "GET" && s.size == 2 && s[0] == "files" -> files[s[1]]?.let { (type, bytes) ->
                MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            } ?: fail(404, "文件不存在")
            method == "GET" && s[0] == "pay" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>微信支付（测试替身）：订单 ${s.last()} 待支付</body></html>")
            path == "/v1/home-content" -> reply(JSONObject().put("slot", JSONObject().put("mode", "ad")
                .put("imageURL", "$url/files/home-ad.png").put("linkURL", "https://detail.tmall.com/item.htm?id=1001")))
            path == "/v1/creation-park/catalog" -> reply(catalog())

            path == "/v1/auth/apple/web/config" -> reply(JSONObject().put("enabled", true))
            path == "/v1/auth/apple/web/start" -> appleStart(r, body)
            path == "/v1/auth/apple/web/complete" -> appleComplete(body)
            path == "/v1/auth/password" -> {
                val name = body.optString("username").trim()
                val user = users.values.firstOrNull { name.isNotEmpty() && name in listOf(it.username, it.phone, it.email) }
                if (user == null || user.password.isEmpty() || user.password != body.optString("password")) fail(400, "账号或密码错误")
                reply(session(user, false))
            }
            s.size == 4 && s[1] == "auth" && s[3] == "send-code" -> sendCode(r, s[2], body)
            s.size == 4 && s[1] == "auth" && s[3] == "verify" -> {
                val challenge = checkCode(body, "login")
                val identity = challenge.getString("identity")
                val existing = users.values.firstOrNull { (if (s[2] == "phone") it.phone else it.email) == identity }
                val user = existing ?: newUser().also { if (s[2] == "phone") it.phone = identity else it.email = identity }
                reply(session(user, existing == null))
            }

            path == "/v1/account/profile" && method == "GET" -> reply(JSONObject().put("user", json(auth(r))))
            path == "/v1/account/profile" && method == "PATCH" -> auth(r).let { it.username = username(it, body); reply(ok.put("user", json(it))) }
            path == "/v1/account/credentials" -> auth(r).let { user ->
                val name = username(user, body)
                val password = body.optString("password")
                if (password.isNotEmpty() && password.length < 6) fail(400, "密码至少6位")
                user.username = name
                if (password.isNotEmpty()) user.password = password
                reply(ok.put("user", json(user)))
            }
            path == "/v1/account/avatar" -> auth(r).let { user ->
                val avatar = multipart(r, raw).second.firstOrNull { it.name == "avatar" } ?: fail(400, "请选择头像图片")
                user.avatarURL = store(avatar.type, avatar.bytes)
                reply(ok.put("user", json(user)))
            }
            path == "/v1/account" && method == "DELETE" -> auth(r).let { user ->
                users.remove(user.id)
                tokens.values.removeAll { it == user.id }
                tasks.removeAll { it.getString("userId") == user.id }
                reply(ok)
            }
            s.size == 5 && s[1] == "account" && s[2] == "bind" && s[4] == "verify" -> auth(r).let { user ->
                val challenge = checkCode(body, "bind", user)
                val identity = challenge.getString("identity")
                if (users.values.any { it !== user && (if (s[3] == "phone") it.phone else it.email) == identity }) fail(409, "该账号已绑定其他用户")
                if (s[3] == "phone") user.phone = identity else user.email = identity
                reply(ok.put("user", json(user)))
            }

            path == "/v1/wallet" -> reply(wallet(auth(r)))
            path == "/v1/wallet/transactions" -> auth(r).let { user ->
                reply(JSONObject().put("transactions", JSONArray(ledger.filter { it.getString("userId") == user.id }.reversed())))
            }
            path == "/v1/wallet/gifts" -> gift(auth(r), r, body)

            path == "/v1/creation-tasks" && method == "GET" -> auth(r).let { user ->
                val mine = tasks.filter { it.getString("userId") == user.id }.reversed()
                mine.forEach(::advance)
                val offset = address.queryParameter("offset")?.toIntOrNull() ?: 0
                val limit = address.queryParameter("limit")?.toIntOrNull() ?: 50
                reply(JSONObject().put("tasks", JSONArray(mine.drop(offset).take(limit))).put("total", mine.size)
                    .put("hasMore", offset + limit < mine.size))
            }
            path == "/v1/creation-tasks" && method == "DELETE" -> auth(r).let { user ->
                val before = tasks.size
                tasks.removeAll { it.getString("userId") == user.id && !active(it) }
                reply(ok.put("removed", before - tasks.size))
            }
            s.size == 3 && s[1] == "creation-tasks" && method == "DELETE" -> auth(r).let { user ->
                val task = tasks.firstOrNull { it.getString("id") == s[2] && it.getString("userId") == user.id } ?: fail(404, "任务不存在")
                val confirmed = address.queryParameter("confirm") == "true" || body.optBoolean("confirmCharge")
                if (active(task) && task.optDouble("creditsCharged") > 0 && !confirmed) fail(409, "已经调用AI服务，继续取消任务依然会扣除BBQ币")
                tasks.remove(task)
                reply(ok)
            }
            method == "POST" && path in setOf("/v1/ai-edit", "/v1/workflow-tasks", "/v1/ai-template") -> submit(path, r, raw)

            path == "/v1/referrals/invite" -> auth(r).let { user ->
                reply(referralCounts(user).put("inviteCode", user.id).put("inviteURL", "https://syrador.net/invite/${user.id}"))
            }
            path == "/v1/referrals/status" -> auth(r).let { user ->
                reply(referralCounts(user).put("inviterId", user.inviterId).put("bound", user.inviterId.isNotEmpty())
                    .put("rewardCredits", rewards.filter { it.getString("inviterId") == user.id }.sumOf { it.getDouble("amount") }))
            }
            path == "/v1/referrals/rewards" -> auth(r).let { user ->
                reply(JSONObject().put("rewards", JSONArray(rewards.filter { it.getString("inviterId") == user.id }.reversed())))
            }
            path == "/v1/referrals/bind" -> auth(r).let { user ->
                val inviter = users[body.optString("inviterId")] ?: fail(404, "邀请人不存在")
                if (inviter === user) fail(400, "不能绑定自己的邀请码")
                if (user.inviterId.isNotEmpty()) fail(409, "已绑定过邀请人")
                user.inviterId = inviter.id
                reply(ok.put("inviterId", inviter.id))
            }

            path == "/v1/anti-counterfeit/verify" -> {
                auth(r)
                val code = body.optString("code").trim()
                val tag = tags[code] ?: fail(404, "未找到该防伪码，请确认是BBQB正品标签")
                reply(JSONObject().put("tag", JSONObject(tag.toString()).put("codeHint", code.takeLast(4)).put("redeemed", code in redeemed)))
            }
            path == "/v1/anti-counterfeit/redeem" -> auth(r).let { user ->
                val code = body.optString("code").trim()
                val tag = tags[code] ?: fail(404, "未找到该防伪码，请确认是BBQB正品标签")
                if (!redeemed.add(code)) fail(409, "该防伪码已兑换过")
                val cents = Math.round(tag.getDouble("rewardCredits") * 100)
                credit(user, cents, true, "anti_counterfeit", "防伪码兑换 ${tag.getString("productName")}")
                reply(ok.put("rewardCredits", cents / 100.0).put("wallet", wallet(user)))
            }

            path == "/v1/notifications" -> auth(r).let { user ->
                reply(JSONObject().put("notifications", JSONArray(notices.filter { it.getString("userId") == user.id && !it.getBoolean("read") }.reversed())))
            }
            s.size == 4 && s[1] == "notifications" && s[3] == "read" -> auth(r).let { user ->
                val notice = notices.firstOrNull { it.getString("id") == s[2] && it.getString("userId") == user.id } ?: fail(404, "通知不存在")
                reply(ok.put("notification", notice.put("read", true)))
            }

            path == "/v1/payments/wechat/config" -> reply(JSONObject().put("enabled", true).put("h5Enabled", true)
                .put("appId", APP_ID).put("products", JSONArray(products)))
            path == "/v1/payments/wechat/orders" && method == "POST" -> order(auth(r), body)
            s.size == 5 && s[3] == "orders" && method == "GET" -> auth(r).let { user ->
                val order = orders[s[4]]?.takeIf { it.getString("userId") == user.id } ?: fail(404, "订单不存在")
                reply(JSONObject().put("order", order))
            }
            else -> fail(404, "接口不存在：$method $path")
        }
    }

    private fun appleStart(r: RecordedRequest, body: JSONObject): MockResponse {
        val mode = body.optString("mode")
        val owner = if (mode == "bind") auth(r).id else ""
        if (body.optString("challenge").isBlank()) fail(400, "缺少校验信息")
        val bytes = ByteArray(32).also(random::nextBytes)
        val ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        appleTickets[ticket] = JSONObject().put("challenge", body.optString("challenge")).put("mode", mode).put("owner", owner)
            .put("expires", System.currentTimeMillis() + 600_000)
        return reply(JSONObject().put("ticket", ticket).put("expiresIn", 600).put("authorizationURL",
            "https://appleid.apple.com/auth/authorize?client_id=net.syrador.land.web&response_type=code&scope=name%20email&state=$ticket"))
    }

    private fun appleComplete(body: JSONObject): MockResponse {
        val ticket = appleTickets[body.optString("ticket")]
        if (ticket == null || ticket.getLong("expires") < System.currentTimeMillis()) fail(410, "Apple 登录已失效，请重新开始")
        val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != ticket.getString("challenge") ||
            body.optString("mode") != ticket.getString("mode")) fail(400, "Apple 登录校验失败")
        val appleId = ticket.optString("appleId")
        if (appleId.isEmpty()) return reply(JSONObject().put("status", "pending"))
        appleTickets.remove(body.optString("ticket"))
        if (ticket.getString("mode") == "bind") {
            val user = users[ticket.getString("owner")] ?: fail(401, "请先登录")
            if (users.values.any { it !== user && it.appleId == appleId }) fail(409, "该 Apple 账号已绑定其他用户")
            user.appleId = appleId
            return reply(JSONObject().put("status", "bound").put("user", json(user)))
        }
        val existing = users.values.firstOrNull { it.appleId == appleId }
        val user = existing ?: newUser().also { it.appleId = appleId }
        return reply(session(user, existing == null).put("status", "authorized"))
    }

    private fun sendCode(r: RecordedRequest, kind: String, body: JSONObject): MockResponse {
        val identity = body.optString(kind).trim()
        when (kind) {
            "phone" -> if (!identity.matches(Regex("1\\d{10}"))) fail(400, "请输入正确的手机号")
            "email" -> if (!identity.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "请输入正确的邮箱")
            else -> fail(404, "不支持的验证方式")
        }
        val purpose = body.optString("purpose").ifBlank { "login" }
        val owner = if (purpose == "bind") auth(r).id else ""
        val code = (random.nextInt(900_000) + 100_000).toString()
        val id = UUID.randomUUID().toString()
        challenges[id] = JSONObject().put("identity", identity).put("code", code).put("purpose", purpose).put("owner", owner)
        codes[identity] = code
        return reply(JSONObject().put("challengeId", id).put("resendAfter", 60))
    }

    private fun checkCode(body: JSONObject, purpose: String, user: User? = null): JSONObject {
        val id = body.optString("challengeId")
        val challenge = challenges[id]
        if (challenge == null || challenge.getString("purpose") != purpose || challenge.getString("code") != body.optString("code").trim() ||
            (user != null && challenge.getString("owner") != user.id)) fail(400, "验证码错误或已过期")
        return challenges.remove(id)!!
    }

    private fun gift(user: User, r: RecordedRequest, body: JSONObject): MockResponse {
        val key = r.getHeader(KEY)?.let { "${user.id}:$it" }
        key?.let(giftReplies::get)?.let { return reply(it) }
        val to = users[body.optString("recipientId").trim()] ?: fail(404, "好友BBQB ID不存在")
        if (to === user) fail(400, "不能赠送给自己")
        val cents = Math.round(body.optDouble("amount", 0.0) * 100)
        if (cents <= 0 || cents > user.giftable) fail(400, "赠送数量需大于0且不超过可赠余额")
        val amount = BigDecimal.valueOf(cents, 2).toPlainString()
        credit(user, -cents, true, "gift_sent", "赠送给 BBQB ID ${to.id}")
        credit(to, cents, false, "gift_received", "BBQB ID ${user.id} 赠送" + body.optString("note").let { if (it.isBlank()) "" else "：$it" })
        val answer = JSONObject().put("ok", true).put("message", "已成功赠送 $amount BBQ币").put("wallet", wallet(user))
        key?.let { giftReplies[it] = answer }
        return reply(answer)
    }

    private fun submit(path: String, r: RecordedRequest, raw: ByteArray): MockResponse {
        val user = auth(r)
        val key = r.getHeader(KEY) ?: fail(400, "缺少请求编号")
        val (fields, parts) = multipart(r, raw)
        submitted += Submission(path, key, fields, parts)
        val workflow = fields["workflowId"].orEmpty().ifBlank { fail(400, "缺少 workflowId") }
        tasks.firstOrNull { it.getString("userId") == user.id && it.getString("requestId") == key }?.let {
            return reply(JSONObject().put("ok", true).put("jobId", it.getString("id")).put("task", it))
        }
        val tool = catalog().optJSONArray("tools")?.let { all -> (0 until all.length()).map(all::getJSONObject) }
            ?.firstOrNull { it.optString("workflowId") == workflow }
        val cost = if (tool?.optBoolean("isFree") == true) 0L else TASK_COST
        if (user.credits < cost) fail(402, "BBQ币余额不足，请先充值")
        if (cost > 0) credit(user, -cost, false, "creation", "AI创作：${tool?.optString("title") ?: workflow}")
        val images = parts.filter { it.type.startsWith("image/") }
        val task = JSONObject().put("id", "task-${++seq}").put("requestId", key).put("userId", user.id).put("endpoint", path)
            .put("workflowId", workflow).put("templateId", fields["templateId"].orEmpty()).put("toolId", tool?.optString("id").orEmpty())
            .put("title", tool?.optString("title") ?: "AI创作").put("state", "running").put("phase", "uploading")
            .put("parameters", runCatching { JSONObject(fields["parameters"].orEmpty()) }.getOrElse { JSONObject() })
            .put("userPrompt", fields["prompt"].orEmpty()).put("story", fields["story"].orEmpty())
            .put("taskSummary", fields["taskSummary"].orEmpty()).put("annotationSummary", fields["annotationSummary"].orEmpty())
            .put("inputImageUrls", JSONArray((images.filter { it.name == "images" }.ifEmpty { images }).map { store(it.type, it.bytes) }))
            .put("inputVideoUrls", JSONArray(parts.filter { it.type.startsWith("video/") }.map { store(it.type, it.bytes) }))
            .put("resultImageUrls", JSONArray()).put("creditsCharged", cost / 100.0).put("createdAt", now())
        tasks += task
        return reply(JSONObject().put("ok", true).put("jobId", task.getString("id")).put("task", task))
    }

    /** Each list poll moves a running task one phase on; the third poll finishes it. */
    private fun advance(task: JSONObject) {
        if (task.getString("state") != "running") return
        val count = polls.merge(task.getString("id"), 1, Int::plus)!!
        task.put("phase", listOf("uploading", "analyzing", "generating")[count.coerceAtMost(2)])
        if (count < 3) return
        val step = task.getJSONObject("parameters").optString("submissionStep")
        task.put("state", "success").remove("phase")
        if (step == "generateScript") {
            val brief = task.getString("userPrompt").ifBlank { "产品亮相" }
            task.put("resultText", "第1场：$brief\n第2场：用户体验产品的特写\n第3场：品牌标志与口号收尾")
        } else {
            task.put("resultImageUrls", task.getJSONArray("inputImageUrls").takeIf { it.length() > 0 } ?: JSONArray().put("$url/files/generated.png"))
            val videos = task.getJSONArray("inputVideoUrls")
            if (videos.length() > 0 && step !in setOf("align", "generateStoryboard")) task.put("resultVideoUrl", videos.getString(0))
        }
        val user = users[task.getString("userId")] ?: return
        val inviter = users[user.inviterId]
        if (inviter != null && !user.rewarded) {
            user.rewarded = true
            credit(inviter, REFERRAL_REWARD, true, "referral_reward", "好友 BBQB ID ${user.id} 完成首次创作")
            credit(user, REFERRAL_REWARD, true, "referral_reward", "完成首次创作的邀请奖励")
            rewards += JSONObject().put("id", "reward-${++seq}").put("inviterId", inviter.id).put("type", "referral_first_creation_reward")
                .put("title", "邀请奖励").put("inviteeId", user.id).put("inviteeUsername", user.username)
                .put("amount", REFERRAL_REWARD / 100.0).put("createdAt", now())
        }
    }

    private fun order(user: User, body: JSONObject): MockResponse {
        val requestId = body.optString("requestId")
        val order = orders.values.firstOrNull { requestId.isNotEmpty() && it.getString("userId") == user.id && it.getString("requestId") == requestId }
            ?: run {
                val product = products.firstOrNull { it.getString("id") == body.optString("productId") } ?: fail(404, "充值商品不存在")
                val id = "wxo-${++seq}"
                JSONObject().put("id", id).put("userId", user.id).put("requestId", requestId).put("productId", product.getString("id"))
                    .put("title", product.getString("title")).put("credits", product.getInt("credits")).put("amount", product.getInt("price"))
                    .put("channel", body.optString("channel", "app")).put("state", "pending").put("createdAt", now())
                    .also { orders[id] = it }
            }
        val id = order.getString("id")
        val answer = JSONObject().put("order", order)
        if (order.getString("channel") == "h5") {
            answer.put("h5Url", "$url/pay/h5/$id").put("h5Referer", "$url/").put("h5ReturnUrl", "$url/pay/return/$id")
        } else {
            val params = JSONObject().put("appid", APP_ID).put("partnerid", "stub-merchant").put("prepayid", "prepay-$id")
                .put("noncestr", UUID.randomUUID().toString().take(16)).put("timestamp", (System.currentTimeMillis() / 1000).toString())
                .put("package", "Sign=WXPay")
            // The sign is a plain SHA-256 hex of the sorted key=value pairs with no merchant key.
            // WeChat Pay's own app signing is keyed, so WeChat Pay would not accept these
            // parameters as signed.
            val digest = MessageDigest.getInstance("SHA-256").digest(params.keys().asSequence().sorted().joinToString("&") { "$it=${params.get(it)}" }.toByteArray())
            answer.put("payParams", params.put("sign", digest.joinToString("") { "%02x".format(it) }))
        }
        return reply(answer)
    }

    private fun multipart(r: RecordedRequest, raw: ByteArray): Pair<Map<String, String>, List<Upload>> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "请使用 multipart 表单提交")
        val fields = linkedMapOf<String, String>()
        val parts = mutableListOf<Upload>()
        MultipartReader(Buffer().write(raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (file == null) fields[name] = part.body.readUtf8()
                else parts += Upload(name, file, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        return fields to parts
    }

    private fun auth(r: RecordedRequest): User =
        tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()]?.let(users::get) ?: fail(401, "请先登录")

    private fun newUser(): User {
        val id = (nextUser++).toString()
        return User(id, "用户$id").also { users[id] = it; credit(it, NEW_USER_GIFT, true, "signup_gift", "新用户赠送") }
    }

    private fun session(user: User, isNew: Boolean) =
        JSONObject().put("accessToken", tokenFor(user.id)).put("user", json(user)).put("isNewUser", isNew)

    private fun username(user: User, body: JSONObject): String {
        val name = body.optString("username").trim()
        if (name.length !in 2..20) fail(400, "用户名需为2到20个字符")
        if (users.values.any { it !== user && it.username == name }) fail(409, "用户名已被使用")
        return name
    }

    private fun credit(user: User, cents: Long, giftable: Boolean, type: String, description: String) {
        user.credits += cents
        // Spending keeps the giftable part while credits cover it; only what counts as giftable moves it.
        user.giftable = (user.giftable + if (giftable) cents else 0).coerceIn(0, user.credits)
        ledger += JSONObject().put("id", "txn-${++seq}").put("userId", user.id).put("type", type).put("description", description)
            .put("amount", cents / 100.0).put("balance", user.credits / 100.0).put("createdAt", now())
        if (cents > 0) notice(user, description, cents)
    }

    private fun notice(user: User, title: String, cents: Long) {
        notices += JSONObject().put("id", "notice-${++seq}").put("userId", user.id).put("type", "credit").put("title", title)
            .put("body", "${BigDecimal.valueOf(cents, 2).toPlainString()} 个BBQ币已到账").put("credits", cents / 100.0).put("read", false).put("createdAt", now())
    }

    private fun referralCounts(user: User) = JSONObject()
        .put("used", users.values.count { it.inviterId == user.id })
        .put("rewarded", rewards.count { it.getString("inviterId") == user.id })

    private fun json(user: User) = JSONObject().put("id", user.id).put("username", user.username).put("avatarURL", user.avatarURL)
        .put("phone", user.phone).put("email", user.email).put("hasPassword", user.password.isNotEmpty())
        .put("appleBound", user.appleId.isNotEmpty()).put("inviterId", user.inviterId)

    private fun wallet(user: User) = JSONObject().put("credits", user.credits / 100.0).put("giftableCredits", user.giftable / 100.0)

    private fun active(task: JSONObject) = task.getString("state") !in setOf("success", "failed", "cancelled")

    private fun store(type: String, bytes: ByteArray): String {
        val id = "upload-${++seq}"
        files[id] = type to bytes
        return "$url/files/$id"
    }

    private fun reply(json: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

    // Fixed-width UTC time, so the app's text ordering of createdAt is the time order.
    private fun now() = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

    companion object {
        const val USER = "1001"
        const val PASSWORD = "park1234"
        const val FRIEND = "1002"
        const val KEY = "X-Qingge-Idempotency-Key"
        const val APP_ID = "wxstub0000000001"
        const val TASK_COST = 200L
        const val NEW_USER_GIFT = 1000L
        const val REFERRAL_REWARD = 500L

        /** A plain one-colour PNG, so the stand-in serves real images without drawing any. */
        fun png(width: Int, height: Int, rgb: Int): ByteArray {
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
            fun chunk(type: String, data: ByteArray) {
                val typed = type.toByteArray() + data
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                out.write(typed)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
            }
            val row = ByteArray(1 + width * 3) { if (it == 0) 0 else (rgb shr (8 * (2 - (it - 1) % 3)) and 255).toByte() }
            val pixels = ByteArrayOutputStream().also { sink -> DeflaterOutputStream(sink).use { z -> repeat(height) { z.write(row) } } }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
