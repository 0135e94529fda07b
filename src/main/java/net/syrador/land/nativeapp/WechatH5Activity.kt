package net.syrador.land.nativeapp

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** WeChat H5 payment page: loads paymentUrl with its Referer and closes once returnUrl is reached. */
class WechatH5Activity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val returnUrl = intent.getStringExtra("returnUrl").orEmpty()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Without the blank check an empty returnUrl would match every URL, since
                // startsWith("") is always true, and the page would close at once.
                if (returnUrl.isNotBlank() && url.toString().startsWith(returnUrl)) { finish(); return true }
                // The payment page hands over to the WeChat app through its own scheme.
                if (url.scheme != "http" && url.scheme != "https") {
                    // If no installed app handles the scheme, startActivity throws; the failure is
                    // swallowed and the payment page stays open.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    return true
                }
                // Returning false lets the WebView load http and https pages itself.
                return false
            }
        }
        setContentView(web)
        web.loadUrl(intent.getStringExtra("paymentUrl").orEmpty(), mapOf("Referer" to intent.getStringExtra("referer").orEmpty()))
    }
}
