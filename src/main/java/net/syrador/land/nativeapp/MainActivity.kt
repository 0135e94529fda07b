package net.syrador.land.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : ComponentActivity() {
    val model: ParkModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Home shows without the status bar; the tool page shows it and hides it again on leaving.
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.statusBars())
        setContent { MaterialTheme { ParkApp(model) } }
        appleReturn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        appleReturn(intent)
    }

    override fun onResume() {
        super.onResume()
        model.startForeground()
    }

    override fun onPause() {
        model.stopForeground()
        super.onPause()
    }

    // The Apple web sign-in returns on the scheme that prepareAppleSignIn sends.
    private fun appleReturn(intent: Intent?) {
        if (intent?.data?.scheme in setOf("bbqb-native", "bbqb-native-qa")) model.resumeAppleSignIn()
    }
}
