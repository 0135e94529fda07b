/*
 * Holds the app's screen state as Compose-observable properties and keeps it in step with the
 * server API. Catalog, home content, drafts, local tasks, saved-result sets and WeChat order
 * records persist in one SharedPreferences file, mostly under keys that include owner. A polling
 * loop is started by startForeground and stopped by stopForeground. Tool input lives in the fields
 * and media maps under "toolId:..." keys; each edit writes a per-owner draft that openTool
 * restores and acceptLoginResult carries from guest to account. Coroutines that span requests
 * compare owner or the vault token before applying results, so a sign-in change mid-request does
 * not leak into the new account.
 */
package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ParkModel @JvmOverloads constructor(private val app: Application, val api: Api = Api(app), private val appleVault: TokenVault = TokenVault(app, "apple_web_pending")) : AndroidViewModel(app) {
    internal val application: Application get() = app
    /**
     * Shared by every persisted value here: catalog and home caches, "draft.owner.tool" drafts,
     * "local.tasks.owner" lists, saved-result sets and "wechat.*" order bookkeeping.
     */
    internal val prefs: SharedPreferences = app.getSharedPreferences("native_park", Context.MODE_PRIVATE)
    var appleSignInAvailable by mutableStateOf(false)
        internal set
    /**
     * Starts true when a ticket survived in appleVault, so resumeAppleSignIn can resume polling
     * after the process restarts.
     */
    var appleSignInPending by mutableStateOf(appleVault.token.isNotBlank())
        private set
    var wechatConfig by mutableStateOf(JSONObject())
        internal set
    private var applePoll: Job? = null
    var paymentBusy by mutableStateOf(false)
        private set
    var paymentStatus by mutableStateOf("")
        private set
    /**
     * Plain flag, not observable state; it keeps the polling loop and beginWechatRecharge from
     * running checkWechatPayments twice at once.
     */
    private var checkingPayments = false
    /**
     * A catalog cached under "catalog" wins over the bundled catalog.json asset, which is read
     * only when no cached string exists.
     */
    var catalog by mutableStateOf(
        run {
            val cached = prefs.getString("catalog", null)
            val raw = cached ?: app.assets.open("catalog.json").bufferedReader().use { it.readText() }
            Catalog.parse(JSONObject(raw))
        }
    )
        internal set
    /**
     * A stored home string that fails to parse falls back to an empty object, and the default "{}"
     * covers a first run.
     */
    var home by mutableStateOf(runCatching { JSONObject(prefs.getString("home", "{}")!!) }.getOrElse { JSONObject() })
        private set
    var user by mutableStateOf<JSONObject?>(null)
        private set
    var wallet by mutableStateOf(JSONObject())
        private set
    /**
     * Derived only from whether a token is stored; user stays null until loadAccount succeeds, and
     * owner reads "pending-auth" until then.
     */
    var signedIn by mutableStateOf(api.vault.token.isNotEmpty())
        private set
    var tasks by mutableStateOf(emptyList<CreationTask>())
        internal set
    var creditNotices by mutableStateOf(emptyList<JSONObject>())
        internal set
    var taskLoadError by mutableStateOf("")
        private set
    var tasksLoaded by mutableStateOf(false)
        private set
    /**
     * Page size for loadTasks, which always reads from offset 0; loadMoreTasks grows it by 50 up
     * to 500.
     */
    var taskLimit by mutableIntStateOf(50)
        private set
    var taskTotal by mutableIntStateOf(0)
        private set
    var hasMoreTasks by mutableStateOf(false)
        private set

    /**
     * The tool and block waiting for the AI data-sharing decision; acceptAIConsent consumes it and
     * signOut clears it.
     */
    var pendingAIConsent by mutableStateOf<Pair<Tool, Block>?>(null)
    var pendingPaidCancellation by mutableStateOf<CreationTask?>(null)
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var page by mutableStateOf("home")
    var selectedToolId by mutableStateOf<String?>(null)
    /**
     * Names the open sheet; code here sets "login" and "profile", and null closes it.
     */
    var sheet by mutableStateOf<String?>(null)
    var selectedTask by mutableStateOf<CreationTask?>(null)
    /**
     * Backing state for preview; the public setter below goes through it so the index reset and
     * the new value land together.
     */
    private var previewState: Pair<List<String>, Boolean>? by mutableStateOf(null)
    var previewSelectedIndex by mutableIntStateOf(0)
        private set

    // Setting a new preview always starts at its first item.
    var preview: Pair<List<String>, Boolean>?
        get() = previewState
        set(value) {
            previewSelectedIndex = 0
            previewState = value
        }

    /**
     * The index is clamped after preview is set, because that setter resets it to 0. Example:
     * three URLs with index 5 select 2; an empty list selects 0.
     */
    fun openPreview(urls: List<String>, video: Boolean = false, index: Int = 0) {
        comparisonTask = null
        preview = urls to video
        previewSelectedIndex = index.coerceIn(0, (urls.size - 1).coerceAtLeast(0))
    }

    var comparisonTask by mutableStateOf<CreationTask?>(null)
    /**
     * Keys are "toolId:blockId" for block values and "toolId:blockId:optionId" for options, plus
     * tool-level keys such as "toolId:selectedResult".
     */
    val fields = mutableStateMapOf<String, String>()
    // URIs picked for media blocks, keyed with the "$toolId:" prefix.
    val media = mutableStateMapOf<String, List<Uri>>()
    /**
     * Per-tool busy flag read by submit and convertLocal to drop a second submission while one is
     * running.
     */
    val submitting = mutableStateMapOf<String, Boolean>()
    internal val scriptSubmissionGates = mutableMapOf<String, String>()
    /**
     * Tool id to the random token of the latest submit call; releaseGate clears submitting only
     * for the holder of that token.
     */
    private val submissionGates = mutableMapOf<String, String>()
    /**
     * Tool id to the task id of a pending script generation; loadTasks resolves each entry once
     * the task finishes.
     */
    val scriptJobs = mutableStateMapOf<String, String>()
    /**
     * "account:url" locks so reconcileSavedResults starts at most one download per result at a
     * time.
     */
    private val savingResults = mutableSetOf<String>()

    init {
        // A guest sees tasks kept on the device at once; refresh then fetches server data.
        if (!signedIn) {
            tasks = runCatching { JSONArray(prefs.getString("local.tasks.guest", "[]")) }
                .getOrElse { JSONArray() }
                .objects()
                .map { CreationTask.parse(it) }
        }
        refresh()
    }

    val tool: Tool?
        get() = catalog.tools.firstOrNull { it.id == selectedToolId }

    internal val owner: String
        get() = (user?.text("id") ?: "").ifBlank { if (signedIn) "pending-auth" else "guest" }


    // The foreground start-up routine refreshes state and runs a polling loop for tasks,
    // payments and home data.
    private var refreshJob: Job? = null

    fun startForeground() {
        // refresh runs immediately, and any earlier loop is cancelled so only one polling job
        // exists.
        refresh()
        resumeAppleSignIn()
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            while (isActive) {
                // Example: with an active task or a pending script job the loop waits 3 s;
                // otherwise it waits 12 s. The delay runs first, so the first poll follows the
                // refresh above.
                val hotStatusWindow = tasks.any { it.active }
                val quietForProgress = !hotStatusWindow && scriptJobs.isEmpty()
                delay(if (quietForProgress) 12_000L else 3_000L)
                // Each load is isolated so one failure does not stop the polling loop.
                if (signedIn) {
                    runCatching { loadTasks() }
                    runCatching { checkWechatPayments() }
                }
                runCatching { loadHome() }
            }
        }
    }


    // WeChat recharge flow: starts a payment for a product, creates the order on the
    // server and hands it to the WeChat app or an H5 page.
    fun beginWechatRecharge(productId: String) {
        // A second tap while a payment is in progress is ignored; a guest is sent to the login
        // sheet instead.
        if (paymentBusy) return
        if (!signedIn) {
            sheet = "login"
            return
        }
        viewModelScope.launch {
            paymentBusy = true
            try {
                // Captured before any request so a switch of account during the awaits can be
                // detected below.
                val owner = this@ParkModel.owner
                // Fails while the profile is still loading; the catch turns the message into
                // paymentStatus and message.
                check(user != null) { "账户正在加载，请稍后重试" }
                val config = api.request("/v1/payments/wechat/config")
                wechatConfig = config
                // At least one channel must be enabled; when h5Enabled is true the H5 page is used
                // even if the app channel is also enabled.
                if (config.optBoolean("h5Enabled").not() && !config.optBoolean("enabled")) {
                    error("微信充值尚未开通，请稍后再试")
                }

                val useH5 = config.optBoolean("h5Enabled")
                val appId = config.optString("appId")
                val wx = if (useH5) {
                    null
                } else {
                    // The app channel needs WeChat installed and a successful registerApp; the app
                    // id is stored under "wechat.appId".
                    val wx = WXAPIFactory.createWXAPI(getApplication(), appId, true)
                    check(wx.isWXAppInstalled) { "请先安装微信" }
                    check(wx.registerApp(appId)) { "微信支付初始化失败" }
                    prefs.edit().putString("wechat.appId", appId).apply()
                    wx
                }

                // The request id is kept per owner and product until an order is created.
                val requestKey = "wechat.request.$owner.$productId"
                // The same requestId is resent on retries for this owner and product, so repeated
                // attempts reuse one id. It is removed after an order is created and on a 409
                // response.
                val requestId = prefs.getString(requestKey, null)
                    ?: UUID.randomUUID().toString().also {
                        prefs.edit().putString(requestKey, it).apply()
                    }
                paymentStatus = "正在创建微信支付订单…"
                val body = JSONObject()
                    .put("productId", productId)
                    .put("channel", if (useH5) "h5" else "app")
                    .put("requestId", requestId)
                val result = api.request("/v1/payments/wechat/orders", "POST", body)
                // Aborts if the account changed during the order request, so the order is not
                // recorded under the old owner's keys.
                check(this@ParkModel.owner == owner) { "登录账户已变更，请重新打开充值" }
                val order = result.getJSONObject("order")
                val key = "wechat.orders.$owner"
                // Maps order id to creation time in milliseconds; checkWechatPayments polls these
                // entries and prunes them after a day.
                val orders = JSONObject(prefs.getString(key, "{}")!!).put(order.getString("id"), System.currentTimeMillis())
                // Any older "wechat.callback" is removed so a result from a previous payment is
                // not shown for this order.
                prefs.edit()
                    .putString(key, orders.toString())
                    .putString("wechat.activeOwner", owner)
                    .putString("wechat.activeOrder", order.getString("id"))
                    .remove("wechat.callback")
                    .remove(requestKey)
                    .apply()
                // An order that is already paid skips the payment UI and is reconciled at once.
                if (order.optString("state") == "paid") {
                    checkWechatPayments()
                } else if (useH5) {
                    getApplication<Application>().startActivity(
                        Intent(getApplication(), WechatH5Activity::class.java)
                            .putExtra("paymentUrl", result.getString("h5Url"))
                            .putExtra("referer", result.getString("h5Referer"))
                            .putExtra("returnUrl", result.getString("h5ReturnUrl"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    paymentStatus = "请在微信完成支付，返回后将自动核对到账。"
                } else {
                    val params = result.getJSONObject("payParams")
                    // The returned parameters must match the configured app id and the fixed
                    // package value before a PayReq is built from them.
                    check(params.getString("appid") == appId) { "微信支付参数无效" }
                    check(params.getString("package") == "Sign=WXPay") { "微信支付参数无效" }
                    val request = PayReq()
                    request.appId = appId
                    request.partnerId = params.getString("partnerid")
                    request.prepayId = params.getString("prepayid")
                    // Accepts the nonce under "nonceStr" and falls back to "noncestr" when that is
                    // blank or missing.
                    request.nonceStr = params.optString("nonceStr").ifBlank { params.getString("noncestr") }
                    request.timeStamp = params.getString("timestamp")
                    request.packageValue = params.getString("package")
                    request.sign = params.getString("sign")
                    check(wx!!.sendReq(request)) { "未能打开微信，请检查微信后重试" }
                    paymentStatus = "请在微信完成支付，返回后将自动核对到账。"
                }
            } catch (error: Exception) {
                // Here owner is the property, since the local owner belongs to the try block. A
                // 409 drops the stored requestId so the next attempt makes a new one.
                if (error is ApiException && error.status == 409) {
                    prefs.edit().remove("wechat.request.$owner.$productId").apply()
                }
                paymentStatus = error.message ?: "微信支付暂不可用"
                message = paymentStatus
            } finally {
                paymentBusy = false
            }
        }
    }


    suspend fun checkWechatPayments() {
        // Skipped while another check runs or before the profile has loaded, because keys depend
        // on the real owner.
        if (checkingPayments || user == null) return
        checkingPayments = true
        try {
            val owner = owner
            val key = "wechat.orders.$owner"
            // A stored callback is applied only when its owner matches. Its code selects the
            // status text: 0 success, -2 cancelled, any other value, including the -999 used when
            // the code is missing, takes the fallback. It is then removed.
            runCatching { JSONObject(prefs.getString("wechat.callback", "{}")!!) }.getOrElse { JSONObject() }.let { callback ->
                if (callback.optString("owner") == owner) {
                    val code = callback.optInt("code", -999)
                    paymentStatus = when (code) {
                        0 -> "微信已返回，正在核对到账状态…"
                        -2 -> "已取消本次支付；如已扣款，请刷新到账状态。"
                        else -> "微信支付未完成；如已扣款，请刷新到账状态。"
                    }
                    prefs.edit().remove("wechat.callback").apply()
                }
            }
            val orders = JSONObject(prefs.getString(key, "{}")!!)
            // Example: an order created 25 hours ago is removed without a request. A failed
            // request keeps the order for the next poll; a paid order reloads the account, sets
            // the success message and is removed. Other states stay.
            val stale = orders.keys().asSequence().toList().filter { ref ->
                val created = orders.optLong(ref)
                // Orders older than a day are dropped without asking the server.
                if (System.currentTimeMillis() - created > 86_400_000L) return@filter true
                val body = runCatching { api.request("/v1/payments/wechat/orders/$ref") }.getOrNull() ?: return@filter false
                // filter is inline, so this return leaves checkWechatPayments entirely when the
                // account changed, and stored orders stay untouched; finally still clears the
                // flag.
                if (owner != this.owner) return
                val state = body.optJSONObject("order")?.optString("state")
                if (state == "paid") {
                    loadAccount()
                    if (owner != this.owner) return
                    paymentStatus = "充值成功，BBQ币已到账"
                    message = paymentStatus
                    true
                } else false
            }.toSet()
            if (owner != this.owner) return
            // The map is read again, not reused from above, so orders added by beginWechatRecharge
            // during the requests are kept.
            val current = JSONObject(prefs.getString(key, "{}")!!)
            stale.forEach { current.remove(it) }
            prefs.edit().putString(key, current.toString()).apply()
        } finally {
            checkingPayments = false
        }
    }

    fun stopForeground() {
        // The Apple ticket stays in appleVault, so the next startForeground resumes polling
        // through resumeAppleSignIn.
        refreshJob?.cancel()
        applePoll?.cancel()
    }

    fun refresh() {
        // A refresh already in flight makes this a no-op. supervisorScope keeps one failing child
        // from cancelling the others and returns after all of them, then refreshing is reset.
        if (refreshing) return
        viewModelScope.launch {
            refreshing = true
            supervisorScope { refreshAll(this) }
            refreshing = false
        }
    }

    private fun homeAdFile(url: String): File {
        // The file name is the 64-character SHA-256 hex of the URL, so each URL maps to one cached
        // file and a new URL is downloaded fresh.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(getApplication<Application>().filesDir, "home-ad-$hash")
    }

    fun getHomeAdUri(): String? {
        // Returns a file URI only when the slot is in "ad" mode and its image is already on disk;
        // otherwise null.
        val slot = home.optJSONObject("slot") ?: return null
        if (text(slot, "mode") != "ad") return null
        val url = text(slot, "imageURL")?.takeIf { it.isNotBlank() } ?: return null
        val file = homeAdFile(url).takeIf { it.isFile } ?: return null
        return Uri.fromFile(file).toString()
    }


    suspend fun loadHome() {
        val value = api.request("/v1/home-content")
        val slot = value.optJSONObject("slot")
        // The ad image is downloaded before home is assigned, so the UI sees a new ad slot only
        // once its file exists. A download failure throws, and home keeps its previous value.
        if (slot != null && slot.text("mode") == "ad" && slot.text("imageURL").isNotBlank()) {
            withContext(Dispatchers.IO) {
                val target = homeAdFile(slot.text("imageURL"))
                if (!target.isFile) {
                    // The download goes to a temporary file in cacheDir and is renamed into
                    // filesDir only after it decodes. After a successful rename, the delete in
                    // finally finds no file at the old path.
                    val pending = File.createTempFile("home-ad-", ".pending", app.cacheDir)
                    try {
                        api.client.newCall(Request.Builder().url(slot.text("imageURL")).build())
                            .execute().use { response ->
                                if (!response.isSuccessful) error("广告图片下载失败")
                                response.body!!.byteStream().use { input ->
                                    pending.outputStream().use { output -> input.copyTo(output) }
                                }
                            }
                        // Only keep the download if it decodes as an image.
                        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // With inJustDecodeBounds only the header is read; a zero or negative size
                        // means the file is not a decodable image.
                        BitmapFactory.decodeFile(pending.path, size)
                        if (size.outWidth <= 0 || size.outHeight <= 0) error("广告图片格式无效")
                        if (!pending.renameTo(target)) error("广告图片保存失败")
                    } finally {
                        pending.delete()
                    }
                }
            }
        }
        home = value
        prefs.edit().putString("home", home.toString()).apply()
    }

    suspend fun loadAccount() {
        // Both requests finish before anything is assigned, so user and wallet change together or
        // not at all.
        val tokenAtStart = api.vault.token
        val profile = api.request("/v1/account/profile")
        val user = profile.optJSONObject("user")
        val wallet = api.request("/v1/wallet")
        // Drop the results if the account changed while loading.
        if (tokenAtStart != api.vault.token) return
        this.user = user
        this.wallet = wallet
    }

    suspend fun loadTasks() {
        if (!signedIn) {
            tasksLoaded = true
            return
        }
        val tokenAtStart = api.vault.token
        // The error text is recorded only if the account did not change, then rethrown so the
        // polling runCatching or action's handle sees it.
        val response = try {
            api.request("/v1/creation-tasks?limit=$taskLimit&offset=0")
        } catch (error: Exception) {
            if (tokenAtStart == api.vault.token) taskLoadError = error.message ?: ""
            throw error
        }
        if (tokenAtStart != api.vault.token) return
        val remote = response.optJSONArray("tasks").objects().map { CreationTask.parse(it) }
        tasksLoaded = true
        taskLoadError = ""
        // total falls back to the number of tasks received; hasMoreTasks is false once taskLimit
        // reaches 500.
        taskTotal = response.optInt("total", remote.size)
        hasMoreTasks = response.optBoolean("hasMore") && taskLimit < 500
        // Tasks kept on the device for the current owner are merged with the server list, and the
        // whole list is ordered by loadTasksComparator.
        val local = runCatching { JSONArray(prefs.getString("local.tasks.$owner", "[]")) }
            .getOrDefault(JSONArray()).objects().map { CreationTask.parse(it) }
        tasks = (remote + local).sortedWith(loadTasksComparator)
        // For the two multi-step workflows, the first finished intermediate result becomes the
        // selection when none is chosen or the chosen URL is no longer among the results. Motion
        // transfer uses step "align"; story production uses "generateStoryboard".
        catalog.tools.filter { it.workflow in setOf("video.motion-transfer.v1", "video.story-production.v1") }.forEach { tool ->
            val submissionStep = if (tool.workflow == "video.motion-transfer.v1") "align" else "generateStoryboard"
            val completed = remote.filter {
                it.workflow == tool.workflow && it.state == "success" &&
                    it.raw.optJSONObject("parameters")?.text("submissionStep") == submissionStep &&
                    it.images.isNotEmpty()
            }
            val selected = fields["${tool.id}:selectedResult"]
            if (completed.isNotEmpty() && (selected.isNullOrBlank() || completed.none { it.images.contains(selected) })) {
                updateField(tool.id, "selectedResult", completed.first().images.first())
            }
        }
        reconcileSavedResults(remote)
        // Replaces selectedTask with the freshly loaded copy of the same id, so an open detail
        // view shows new state.
        selectedTask?.let { current -> tasks.firstOrNull { it.id == current.id }?.let { selectedTask = it } }
        // Iterates a copy because entries are removed inside the loop. A successful script fills
        // the tool's scriptEditor block; a finished task without text drops the job, re-saves the
        // draft without it and shows the task error.
        scriptJobs.toMap().forEach { (toolId, jobId) ->
            val task = tasks.firstOrNull { it.id == jobId } ?: return@forEach
            if (task.state == "success" && task.resultText.isNotEmpty()) {
                val block = catalog.tools.firstOrNull { it.id == toolId }?.blocks?.firstOrNull { it.kind == "scriptEditor" }
                scriptJobs.remove(toolId)
                scriptSubmissionGates.remove(toolId)
                if (block != null) updateField(toolId, block.id, task.resultText)
            } else if (!task.active) {
                scriptJobs.remove(toolId)
                saveDraft(toolId)
                message = task.error.ifBlank { "剧本未生成，请重试" }
            }
        }
    }

  // On the first run for an account the current results are only recorded as saved;
  // afterwards every result not yet saved is downloaded once in the background.
  private fun reconcileSavedResults(remote: List<CreationTask>) {
    // The account is captured here and rechecked in each coroutine, so a download started for one
    // account does nothing after a switch.
    val account = owner
    val saved = "saved.results.$account"
    val initialized = "saved.initialized.$account"
    val finished = remote.filter { it.state == "success" }
    // On the first run for an account, every current image and non-blank video URL is recorded as
    // saved without downloading, so older results are not pulled in bulk.
    if (!prefs.getBoolean(initialized, false)) {
      prefs.edit()
        .putStringSet(saved, finished.flatMap { it.images + listOf(it.video).filter(String::isNotBlank) }.toSet())
        .putBoolean(initialized, true).apply()
      return
    }
    finished.forEach { task ->
      task.images.map { it to false }.plus(listOf(task.video).filter(String::isNotBlank).map { it to true }).forEach { (url, isVideo) ->
        val lock = "$account:$url"
        // The saved set is reread for each URL, and savingResults.add returns false while the same
        // account and URL are already downloading.
        if (url !in prefs.getStringSet(saved, emptySet()).orEmpty() && savingResults.add(lock)) {
          viewModelScope.launch {
            try {
              if (owner == account && signedIn) {
                val context = getApplication<Application>()
                // An image-to-live video is first saved, then converted locally; the photo is
                // saved with asset = true and the live file with asset = false.
                if (isVideo && task.workflow == "video.image-to-live.v1") {
                  val video = downloadMedia(context, this@ParkModel, url, asset = true, replaceVideo = true)
                  val (photo, livePhoto) = convertLocalMotion(context, video)
                  downloadMedia(context, this@ParkModel, Uri.fromFile(photo).toString(), asset = true, replaceVideo = false)
                  downloadMedia(context, this@ParkModel, Uri.fromFile(livePhoto).toString(), asset = false, replaceVideo = false)
                } else {
                  downloadMedia(context, this@ParkModel, url, isVideo, replaceVideo = false)
                }
                // The URL is recorded only after every download for it succeeds; on a thrown error
                // or an account change it stays unsaved and is tried again on a later loadTasks.
                prefs.edit().putStringSet(saved, prefs.getStringSet(saved, emptySet()).orEmpty() + url).apply()
              }
            } catch (error: Exception) {
              // A failed download is retried on the next reconcile.
            } finally {
              savingResults -= lock
            }
          }
        }
      }
    }
  }

  /**
   * Cancellation is silent. A 401 signs the user out before showing the expiry message; any other
   * error shows its own text or a generic one.
   */
  fun handle(error: Throwable) { if (error is CancellationException) return
    if (error is ApiException && error.status == 401) { signOut(); message = "登录已过期，请重新登录"; return }
    message = error.message ?: "暂时无法完成，请重试"
  }

  /**
   * Runs block in the view model scope with busy set and routes exceptions through handle; busy is
   * one flag shared by all actions.
   */
  fun action(block: suspend () -> Unit) { viewModelScope.launch { busy = true; try { block() } catch (error: Exception) { handle(error) } finally { busy = false } } }

  fun login(mode: String, identity: String, secret: String, challenge: String) { action { loginRequest(mode, identity, secret, challenge) } }


    /**
     * The guest tool comes from the Apple draft when given, otherwise from the current selection
     * only while still a guest.
     */
    internal suspend fun acceptLoginResult(response: JSONObject, guestDraft: JSONObject? = null) {
        val guestTool = guestDraft?.let { text(it, "tool") }?.takeIf { it.isNotBlank() }
            ?: selectedToolId.takeUnless { signedIn }
        val guestFields = guestDraft?.optJSONObject("fields")
        val guestMedia = guestDraft?.optJSONObject("media")
        // Fields and media come from the draft, or else from the in-memory maps filtered to the
        // guest tool's prefix.
        val restoredFields = guestFields?.keys()?.asSequence()
            ?.associateWith { text(guestFields, it) }
            ?: fields.filterKeys { guestTool != null && it.startsWith("$guestTool:") }
        val restoredMedia = guestMedia?.keys()?.asSequence()?.associateWith {
            val array = guestMedia.optJSONArray(it) ?: JSONArray()
            (0 until array.length()).map { index -> Uri.parse(array.getString(index)) }
        } ?: media.filterKeys { guestTool != null && it.startsWith("$guestTool:") }
        val tool = catalog.tools.firstOrNull { it.id == guestTool }
        // && binds tighter than ||, so text content counts only for prompt, story and scriptEditor
        // blocks, while an option differing from its default counts for any block. Any picked
        // media also counts.
        val restoredHasWork = restoredMedia.values.any { it.isNotEmpty() } || tool?.blocks.orEmpty().any { block ->
            block.kind in setOf("prompt", "story", "scriptEditor") &&
                !restoredFields["$guestTool:${block.id}"].isNullOrBlank() ||
                block.options.any { option -> restoredFields["$guestTool:${block.id}:${option.id}"]?.let { it != option.default } == true }
        }

        // Account and tasks load before the maps are cleared, so owner is already the new account
        // id when saveDraft writes below. If either load throws, the rest is skipped and the token
        // stays stored.
        api.vault.token = text(response, "accessToken")
        signedIn = api.vault.token.isNotBlank()
        loadAccount()
        loadTasks()
        fields.clear()
        media.clear()
        scriptJobs.clear()
        selectedToolId = guestTool
        sheet = null
        if (guestTool != null) {
            // With real work, the guest input is copied and saved under the new owner; without it,
            // openTool loads the account's own saved draft for that tool.
            if (restoredHasWork) {
                fields.putAll(restoredFields)
                media.putAll(restoredMedia)
                saveDraft(guestTool)
            } else {
                tool?.let(::openTool)
            }
            page = "creation"
        }
        message = "登录成功"
    }

    // 发起 Apple 网页登录：保存 ticket、校验码和访客草稿，返回授权地址。
    suspend fun prepareAppleSignIn(binding: Boolean = false): String {
        // Binding attaches Apple to the current account, so it needs an existing sign-in.
        if (binding && !signedIn) error("请先登录当前账号")
        // 32 random bytes encode to a 43-character URL-safe verifier. Only its SHA-256 challenge
        // goes to the server now; the verifier is kept locally and sent on completion.
        val verifier = Base64.encodeToString(
            SecureRandom().generateSeed(32),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8))
        val challenge = Base64.encodeToString(
            digest,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val mode = if (binding) "bind" else "login"
        // Builds whose application id ends in ".nativeqa" ask for a different callback scheme.
        val scheme = if (BuildConfig.APPLICATION_ID.endsWith(".nativeqa")) "bbqb-native-qa" else "bbqb-native"
        val started = api.request("/v1/auth/apple/web/start", "POST", JSONObject()
            .put("challenge", challenge)
            .put("mode", mode)
            .put("scheme", scheme))
        val authorizationURL = Uri.parse(text(started, "authorizationURL"))
        // The returned URL must be https on appleid.apple.com at /auth/authorize, or sign-in stops
        // before anything is stored.
        if (authorizationURL.scheme != "https" || authorizationURL.host != "appleid.apple.com" || authorizationURL.path != "/auth/authorize") {
            error("Apple 登录地址无效")
        }
        val ticket = text(started, "ticket")
        // The ticket must be exactly 43 characters from letters, digits, "_" and "-".
        if (!ticket.matches(Regex("[A-Za-z0-9_-]{43}"))) {
            error("Apple 登录校验信息无效")
        }
        // A draft is captured only for a guest with a selected tool, so acceptLoginResult can
        // restore it after the browser round trip.
        val guestDraft = if (!signedIn && selectedToolId != null) JSONObject()
            .put("tool", selectedToolId)
            .put("fields", JSONObject(fields.filterKeys { it.startsWith("$selectedToolId:") }))
            .put("media", JSONObject().apply {
                media.filterKeys { it.startsWith("$selectedToolId:") }.forEach { (key, uris) ->
                    put(key, JSONArray(uris.map { it.toString() }))
                }
            })
        else null
        // Example: expiresIn 900 is clamped to 600, so expires is now plus 600,000 ms; a missing
        // value also gives 600 s. owner is stored only for binding, to detect an account change
        // later.
        appleVault.token = JSONObject()
            .put("draft", guestDraft)
            .put("ticket", text(started, "ticket"))
            .put("verifier", verifier)
            .put("mode", mode)
            .put("owner", if (binding) owner else "")
            .put("tool", selectedToolId ?: "")
            .put("expires", System.currentTimeMillis() + started.optLong("expiresIn", 600).coerceIn(1, 600) * 1000)
            .toString()
        appleSignInPending = true
        return authorizationURL.toString()
    }

    fun startAppleSignIn(binding: Boolean) = action {
        // The authorization URL opens in an external activity; resumeAppleSignIn later polls for
        // the result.
        val url = prepareAppleSignIn(binding)
        getApplication<Application>().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Clearing the token also ends a running poll loop, whose condition checks it.
     */
    fun cancelAppleSignIn() { applePoll?.cancel(); appleVault.token = ""; appleSignInPending = false }

    fun resumeAppleSignIn() {
        // Nothing happens while a poll is running or when no ticket is stored.
        if (applePoll?.isActive == true || appleVault.token.isBlank()) return
        appleSignInPending = true
        applePoll = viewModelScope.launch {
            // An unreadable pending record, an expired ticket, or a bind started under a different
            // loaded account discards the ticket.
            val pending = runCatching { JSONObject(appleVault.token) }.getOrNull() ?: return@launch cancelAppleSignIn()
            if (pending.optLong("expires") < System.currentTimeMillis()) return@launch cancelAppleSignIn().also { message = "Apple 登录已过期，请重新开始" }
            if (pending.text("mode") == "bind" && pending.text("owner") != owner && user != null) return@launch cancelAppleSignIn().also { message = "登录账号已变化，请重新开始" }
            // A guest with no open tool gets back the tool that was open when sign-in started.
            if (!signedIn && selectedToolId == null) catalog.tools.firstOrNull { it.id == pending.text("tool") }?.let(::openTool)
            // Poll every two seconds until the web sign-in is no longer pending or the ticket expires.
            while (isActive && appleVault.token.isNotBlank()) {
                try {
                    val response = api.request("/v1/auth/apple/web/complete", "POST", JSONObject()
                        .put("ticket", pending.text("ticket"))
                        .put("verifier", pending.text("verifier"))
                        .put("mode", pending.text("mode")))
                    // Any status other than "pending" ends the flow: login goes through
                    // acceptLoginResult with the saved draft, binding reloads the account and
                    // opens the profile sheet.
                    if (response.text("status") != "pending") {
                        val bind = pending.text("mode") == "bind"
                        if (!bind) acceptLoginResult(response, pending.optJSONObject("draft"))
                        else { loadAccount(); sheet = "profile"; message = "Apple 账号已绑定" }
                        appleVault.token = ""; appleSignInPending = false; return@launch
                    }
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) {
                    // Only 400, 401, 409 and 410 discard the ticket; other errors keep it and
                    // pending stays true, so a later resumeAppleSignIn tries again.
                    if (error is ApiException && error.status in setOf(400, 401, 409, 410)) { appleVault.token = ""; appleSignInPending = false }
                    message = error.message ?: ""
                    return@launch
                }
                // Expiry is checked after every pending reply, so polling stops by the stored
                // deadline even when the server keeps answering "pending".
                if (pending.optLong("expires") < System.currentTimeMillis()) {
                    appleVault.token = ""; appleSignInPending = false
                    return@launch run { message = "Apple 登录已过期，请重新开始" }
                }
                delay(2000)
            }
        }
    }

    /**
     * mode names both the path segment and the body key holding the identity.
     */
    suspend fun sendCode(mode: String, identity: String) = api.request(
        "/v1/auth/$mode/send-code", "POST", JSONObject().put(mode, identity)
    )

    /**
     * Clears in-memory account and tool state; drafts and local task lists stay in preferences
     * under their owner keys.
     */
    fun signOut() { cancelAppleSignIn(); api.vault.token = ""; signedIn = false; user = null; wallet = JSONObject(); paymentStatus = ""; tasks = emptyList(); creditNotices = emptyList(); selectedTask = null; preview = null; comparisonTask = null; pendingAIConsent = null; pendingPaidCancellation = null; scriptSubmissionGates.clear(); submissionGates.clear(); submitting.clear(); fields.clear(); media.clear(); scriptJobs.clear(); selectedToolId = null; sheet = null; page = "home" }

    /**
     * First copies every saved field and media key, then resets each block key to its saved value
     * or empty and each option to its saved value or default. Example: an option missing from the
     * draft gets o.default; a stored "selectedResult" stays.
     */
    fun openTool(t: Tool) { selectedToolId = t.id; page = "creation"; val saved = runCatching { JSONObject(prefs.getString("draft.$owner.${t.id}", "{}")!!) }.getOrNull() ?: JSONObject(); saved.optJSONObject("fields")?.let { value -> value.keys().forEach { fields["${t.id}:$it"] = value.text(it) } }; val job = saved.text("scriptJob").takeIf(String::isNotEmpty); if (job != null) scriptJobs[t.id] = job; saved.optJSONObject("media")?.let { value -> value.keys().forEach { key -> media["${t.id}:$key"] = value.optJSONArray(key).strings().map(Uri::parse) } }; t.blocks.forEach { b -> val k = "${t.id}:${b.id}"; fields[k] = saved.optJSONObject("fields")?.text(b.id) ?: ""; media[k] = saved.optJSONObject("media")?.optJSONArray(b.id).strings().map(Uri::parse); b.options.forEach { o -> fields["$k:${o.id}"] = saved.optJSONObject("fields")?.text("${b.id}:${o.id}", o.default) ?: o.default } } }
    /**
     * Every edit rewrites the whole tool draft immediately.
     */
    fun updateField(toolId: String, field: String, value: String) { fields["$toolId:$field"] = value; saveDraft(toolId) }


    fun updateMedia(toolId: String, b: Block, uris: List<Uri>) {
        // Keep read access to the picked files across restarts.
        uris.forEach { runCatching { getApplication<Application>().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        val key = "$toolId:${b.id}"
        // Single-file blocks and the "singleLarge" and "motionFramePicker" styles keep only the
        // last pick. Others append, drop duplicates and cap at maximum (at least 1): with maximum
        // 3, two existing plus two new keep the first three.
        media[key] = if (b.maximum == 1 || b.style in setOf("singleLarge", "motionFramePicker")) uris.takeLast(1) else ((media[key] ?: emptyList()) + uris).distinct().take(b.maximum.coerceAtLeast(1))
        // Changing a source file must return the tool to a fresh processing state.
        if (b.kind == "imageUpload") { media.remove("$toolId:annotationOutput"); fields.remove("$toolId:annotationMarks"); fields.remove("$toolId:annotationSummary") }
        if (b.kind == "videoUpload") { media.remove("$toolId:frameOutput"); fields.remove("$toolId:framePosition"); fields.remove("$toolId:sourceVideoDuration") }
        fields.remove("$toolId:selectedResult")
        saveDraft(toolId)
    }

    fun removeMedia(toolId: String, b: Block, uri: Uri) {
        // Removing a file clears the same derived state as picking one, then saves the draft.
        val key = "$toolId:${b.id}"
        media[key] = ((media[key] ?: emptyList()) - uri)
        fields.remove("$toolId:selectedResult")
        if (b.kind == "imageUpload") { media.remove("$toolId:annotationOutput"); fields.remove("$toolId:annotationMarks"); fields.remove("$toolId:annotationSummary") }
        if (b.kind == "videoUpload") { media.remove("$toolId:frameOutput"); fields.remove("$toolId:framePosition"); fields.remove("$toolId:sourceVideoDuration") }
        saveDraft(toolId)
    }

    /** Adds a numbered reference label for the attachment to the tool's prompt or story field. */
    fun insertReference(t: Tool, uri: Uri) {
        val isImage = api.mimeType(uri).startsWith("image/")
        val isVideo = api.mimeType(uri).startsWith("video/")
        // Files are counted across all upload blocks, within the same class: images, videos or
        // other. Example: the second image picked gets label number 2.
        val resources = t.blocks.filter { it.kind.endsWith("Upload") }.flatMap { media[t.id + ":" + it.id] ?: emptyList() }.filter {
            val type = api.mimeType(it); if (isImage) type.startsWith("image/") else if (isVideo) type.startsWith("video/") else !type.startsWith("image/") && !type.startsWith("video/")
        }
        val index = resources.indexOf(uri).takeIf { it >= 0 } ?: return
        val label = "【" + (if (isImage) "图片" else if (isVideo) "视频" else "素材") + (index + 1) + "】"
        // The prompt block is preferred, then story; a label already present is not added again,
        // and leading space is trimmed when the field was empty.
        val target = t.blocks.firstOrNull { it.kind == "prompt" } ?: t.blocks.firstOrNull { it.kind == "story" } ?: return
        val current = fields[t.id + ":" + target.id].orEmpty()
        if (!current.contains(label)) updateField(t.id, target.id, (current.trimEnd() + " " + label).trimStart())
    }

    fun saveDraft(toolId: String) {
        // Prefixes are stripped so the draft can be restored under any tool id; a missing script
        // job is stored as "", which openTool treats as none.
        val prefix = "$toolId:"; val scalar = JSONObject(); fields.filterKeys { it.startsWith(prefix) }.forEach { scalar.put(it.key.removePrefix(prefix), it.value) }
        val uris = JSONObject(); media.filterKeys { it.startsWith(prefix) }.forEach { uris.put(it.key.removePrefix(prefix), JSONArray(it.value.map(Uri::toString))) }
        prefs.edit().putString("draft.$owner.$toolId", JSONObject().put("fields", scalar).put("media", uris).put("scriptJob", scriptJobs[toolId].orEmpty()).toString()).apply()
    }
    /** Submits the first image of a finished task of this tool's workflow to the image-to-live workflow. */
    fun requestGeneratedImageToLive(t: Tool) {
        // Uses the first successful task of this workflow in current task order with images, and
        // its first image.
        val image = tasks.firstOrNull { it.workflow == t.workflow && it.state == "success" && !it.images.isNullOrEmpty() }?.images?.firstOrNull() ?: return
        val live = Block(
            "generatedImageToLive", "submit", "图片转Live", "", "", false, 1, emptyList(), "", "", 1,
            JSONObject().put("endpoint", "/v1/workflow-tasks").put("sourceResultURL", image)
        )
        // A copy of the tool with the image-to-live workflow and no blocks goes through
        // requestSubmission, so sign-in and consent still apply.
        requestSubmission(t.copy(workflow = "video.image-to-live.v1", blocks = emptyList()), live)
    }


    /** Non-local workflows need sign-in and AI data-sharing consent before they are submitted. */
    fun requestSubmission(t: Tool, b: Block) {
        // "local." workflows run on the device and skip both sign-in and consent.
        if (!signedIn && !t.workflow.startsWith("local.")) { sheet = "login"; return }
        if (!t.workflow.startsWith("local.") && !prefs.getBoolean("bbqb.aiDataSharingConsent.v1", false)) {
            pendingAIConsent = t to b
            return
        }
        submit(t, b)
    }
    fun acceptAIConsent(remember: Boolean) {
        val pending = pendingAIConsent ?: return
        pendingAIConsent = null
        // Without remember, consent covers only this one submission.
        if (remember) prefs.edit().putBoolean("bbqb.aiDataSharingConsent.v1", true).apply()
        submit(pending.first, pending.second)
    }
    fun submit(t: Tool, b: Block) {
        // Local workflows branch off before any sign-in or gate logic.
        if (t.workflow.startsWith("local.")) { convertLocal(t); return }
        if (!signedIn) { sheet = "login"; return }
        if (submitting[t.id] == true) return
        val currentOwner = owner
        // A new token per submission; runSubmit receives it with the owner captured here so later
        // results can be checked against both.
        val gate = UUID.randomUUID().toString()
        submissionGates[t.id] = gate
        submitting[t.id] = true
        viewModelScope.launch { runSubmit(t, b, gate, currentOwner) }
    }

    // Only the submission that still holds the gate may clear the busy flag.
    internal fun releaseGate(t: Tool, gate: String) {
        if (submissionGates[t.id] == gate) { submissionGates.remove(t.id); submitting[t.id] = false }
    }

    private fun convertLocal(t: Tool) {
        if (submitting[t.id] == true) return
        // Every video in every videoUpload block is converted, one after another.
        val inputs = t.blocks.filter { it.kind == "videoUpload" }.flatMap { b -> media["${t.id}:${b.id}"].orEmpty() }
        if (inputs.isEmpty()) { message = "请先选择视频"; return }
        val owner = owner
        viewModelScope.launch {
            submitting[t.id] = true
            try {
                // Converted results exist only on this device, so they are kept in prefs per owner.
                inputs.forEach { uri ->
                    val out = convertLocalMotion(getApplication(), uri)
                    val task = JSONObject().put("id", "local-${UUID.randomUUID()}").put("workflowId", t.workflow).put("title", "视频转动态照片（本机）").put("state", "success").put("resultVideoUrl", Uri.fromFile(out.first).toString()).put("resultImageUrls", JSONArray(listOf(Uri.fromFile(out.second).toString()))).put("createdAt", Instant.now().toString()).put("resultText", "已生成前3秒视频与动态照片。动态播放取决于手机相册支持，MP4 视频可以通用播放。此本机转换结果保存在当前设备。")
                    // The owner captured before launch keys the list, so results stay with the
                    // account that started the conversion; each task is also prepended to tasks.
                    prefs.edit().putString("local.tasks.$owner", JSONArray(prefs.getString("local.tasks.$owner", "[]")).put(task).toString()).apply()
                    tasks = listOf(CreationTask.parse(task)) + tasks
                }
                message = "本机转换完成，请在任务中查看和保存"
            } catch (error: Exception) { handle(error) } finally { submitting[t.id] = false }
        }
    }
    /**
     * Example: 50 becomes 100 and loadTasks rereads from offset 0; at 500 it no longer grows.
     */
    fun loadMoreTasks() = action { taskLimit = (taskLimit + 50).coerceAtMost(500); loadTasks() }
    fun clearToolTasks(t: Tool, b: Block) = action { clearToolTasksRequest(t, b) }
    fun clearFinishedTasks() = action {
        // The server delete runs only when signed in; local tasks are kept only while active, and
        // the list is then reloaded.
        if (signedIn) api.request("/v1/creation-tasks", "DELETE")
        val kept = JSONArray(prefs.getString("local.tasks.$owner", "[]")).objects().filter { CreationTask.parse(it).active }
        prefs.edit().putString("local.tasks.$owner", JSONArray(kept).toString()).apply()
        tasks = tasks.filter { it.active }; loadTasks()
    }
    fun deleteTask(t: CreationTask, confirmCharge: Boolean = false) = action { deleteTaskRequest(t, confirmCharge) }
    /**
     * The account is reloaded after the update so user shows the name the server stored.
     */
    fun updateUsername(name: String) = action { val body = JSONObject().put("username", name); api.request("/v1/account/profile", "PATCH", body); loadAccount(); message = "资料已更新" }
}
