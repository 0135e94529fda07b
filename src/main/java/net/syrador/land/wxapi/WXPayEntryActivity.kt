/*
 * Hands each intent delivered by WeChat to the SDK, which is built with the app id kept in the
 * native_park prefs. A pay response is saved there as JSON holding the stored active owner and the
 * result code, and then the screen closes.
 */
package net.syrador.land.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/** Receives the WeChat pay result and leaves it in prefs "wechat.callback" for checkWechatPayments. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI
    private val prefs get() = getSharedPreferences("native_park", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, prefs.getString("wechat.appId", ""))
        // An intent the SDK does not accept closes the screen at once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // A null response is saved as code -1, and a newer result overwrites any unread one.
        val callback = JSONObject().put("owner", prefs.getString("wechat.activeOwner", "")).put("code", resp?.errCode ?: -1)
        prefs.edit().putString("wechat.callback", callback.toString()).apply()
        finish()
    }
}
