package net.syrador.land.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import net.syrador.land.stubs.StubServer
import android.os.Looper
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity under Robolectric, talking to the one stand-in server that all tests share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    companion object {
        /**
         * Started once per JVM. Its URL is published in bbqb.api.base before any activity is
         * launched.
         */
        val server = StubServer().start().also { System.setProperty("bbqb.api.base", it.url) }
        /**
         * The starting number has an offset of up to 999×10000 taken from nanoTime; signInNewUser
         * increments it for each user.
         */
        private var phones = 13900000000L + (System.nanoTime() % 1000) * 10000
    }

    // The viewModels() factory is a static singleton that keeps the first test's Application, so
    // every later ParkModel would share its prefs and files; this drops it before each launch.
    @get:Rule(order = -2)
    val fresh = object : ExternalResource() {
        // Order -2 makes this rule run before the compose rule launches the activity.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    lateinit var model: ParkModel

    @Before
    fun takeModel() { model = rule.activity.model }

    fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun onUi(block: () -> Unit) = rule.runOnUiThread(block)

    /** Signs a new user in by phone code through the model; returns the phone number. */
    fun signInNewUser(): String {
        val phone = (++phones).toString()
        var challenge = ""
        // challenge is set inside action, and the wait below covers the asynchronous send.
        onUi { model.action { challenge = model.sendCode("phone", phone).text("challengeId") } }
        until { challenge.isNotEmpty() }
        onUi { model.login("phone", phone, server.lastCode(phone)!!, challenge) }
        until { model.user != null && !model.busy }
        return phone
    }
}
