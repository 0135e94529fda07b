package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// WeChat recharge flow: starts a payment for a product, creates the order on the
// server and hands it to the WeChat app or an H5 page.
class ParkModel(
    application: Application,
    private val api: Api = Api(),
    private val prefs: SharedPreferences = application.getSharedPreferences(
        "park-native", Context.MODE_PRIVATE,
    ),
) : AndroidViewModel(application) {

    fun beginWechatRecharge(productId: String) {
        if (paymentBusy) return
        if (!signedIn) {
            sheet = "login"
            return
        }
        viewModelScope.launch {
            paymentBusy = true
            try {
                // The signed-in owner is captured before any network call so the check after order
                // creation can detect an account switch during the request.
                val owner = this@ParkModel.owner
                check(user != null) { "账户正在加载，请稍后重试" }
                val config = api.request("/v1/payments/wechat/config") as JSONObject
                setWechatConfig(config)
                // At least one channel must be enabled. When both are, H5 is chosen below.
                if (config.optBoolean("h5Enabled").not() && !config.optBoolean("enabled")) {
                    error("微信充值尚未开通，请稍后再试")
                }

                val useH5 = config.optBoolean("h5Enabled")
                val appId = config.optString("appId")
                val wx = if (useH5) {
                    null
                } else {
                    val wx = WXAPIFactory.createWXAPI(getApplication(), appId, true)
                    check(wx.isWXAppInstalled) { "请先安装微信" }
                    check(wx.registerApp(appId)) { "微信支付初始化失败" }
                    prefs.edit().putString("wechat.appId", appId).apply()
                    wx
                }

                // The request id is kept per owner and product until an order is created.
                val requestKey = "wechat.request.$owner.$productId"
                // Reusing the stored request id means a retry after a failed or interrupted call
                // sends the same id instead of starting a new request. It is cleared only once an
                // order exists, or on a 409.
                val requestId = prefs.getString(requestKey, null)
                    ?: UUID.randomUUID().toString().also {
                        prefs.edit().putString(requestKey, it).apply()
                    }
                paymentStatus = "正在创建微信支付订单…"
                val body = JSONObject()
                    .put("productId", productId)
                    .put("channel", if (useH5) "h5" else "app")
                    .put("requestId", requestId)
                val result = api.request("/v1/payments/wechat/orders", "POST", body) as JSONObject
                // If the signed-in owner changed while the order was being created, the order is
                // not recorded or opened under the new account.
                check(this@ParkModel.owner == owner) { "登录账户已变更，请重新打开充值" }
                val order = result.getJSONObject("order")
                val key = "wechat.orders.$owner"
                // This keeps a per-owner map from order id to the time it was recorded locally. An
                // existing stored map is extended, not replaced.
                val orders = JSONObject(prefs.getString(key, "{}")!!).put(order.getString("id"), System.currentTimeMillis())
                prefs.edit()
                    .putString(key, orders.toString())
                    .putString("wechat.activeOwner", owner)
                    .putString("wechat.activeOrder", order.getString("id"))
                    .remove("wechat.callback")
                    .remove(requestKey)
                    .apply()
                // An order that is already paid needs no WeChat step, so it goes straight to the
                // payment check.
                if (order.optString("state") == "paid") {
                    checkWechatPayments()
                } else if (useH5) {
                    // FLAG_ACTIVITY_NEW_TASK is required because this starts from the Application
                    // context, not an Activity.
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
                    // The app pay request only proceeds if the server parameters match the
                    // registered appId and the fixed app-pay package value.
                    check(params.getString("appid") == appId) { "微信支付参数无效" }
                    check(params.getString("package") == "Sign=WXPay") { "微信支付参数无效" }
                    val request = PayReq()
                    request.appId = appId
                    request.partnerId = params.getString("partnerid")
                    request.prepayId = params.getString("prepayid")
                    // Either key spelling for the nonce is accepted.
                    request.nonceStr = params.optString("nonceStr").ifBlank { params.getString("noncestr") }
                    request.timeStamp = params.getString("timestamp")
                    request.packageValue = params.getString("package")
                    request.sign = params.getString("sign")
                    // wx is non-null here because this branch runs only when useH5 is false.
                    check(wx!!.sendReq(request)) { "未能打开微信，请检查微信后重试" }
                    paymentStatus = "请在微信完成支付，返回后将自动核对到账。"
                }
            } catch (error: Exception) {
                // On a 409 the stored request id is discarded so the next attempt uses a new one.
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

}
