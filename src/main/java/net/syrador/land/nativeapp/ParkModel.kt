package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

/**
 * appleVault persists a pending web Apple sign-in token across restarts, which seeds
 * appleSignInPending.
 */
class ParkModel(app: Application, val api: Api = Api(app), private val appleVault: TokenVault = TokenVault(app, "apple_web_pending")) : AndroidViewModel(app) {
    internal val prefs: SharedPreferences = app.getSharedPreferences("native_park", Context.MODE_PRIVATE)
    var appleSignInAvailable by mutableStateOf(false)
        internal set
    var appleSignInPending by mutableStateOf(appleVault.token.isNotBlank())
        private set
    var wechatConfig by mutableStateOf(JSONObject())
        internal set
    private var applePoll: Job? = null
    var paymentBusy by mutableStateOf(false)
        private set
    var paymentStatus by mutableStateOf("")
        private set
    private var checkingPayments = false
    var catalog by mutableStateOf(
        run {
            val cached = prefs.getString("catalog", null)
            // A cached catalog in prefs wins over the bundled catalog.json asset, which is read
            // only when nothing is cached.
            val raw = cached ?: app.assets.open("catalog.json").bufferedReader().use { it.readText() }
            Catalog.parse(JSONObject(raw))
        }
    )
        internal set
    /**
     * A missing or unparsable cached home falls back to an empty object instead of failing
     * construction.
     */
    var home by mutableStateOf(runCatching { JSONObject(prefs.getString("home", "{}")!!) }.getOrElse { JSONObject() })
        private set
    var user by mutableStateOf<JSONObject?>(null)
        private set
    var wallet by mutableStateOf(JSONObject())
        private set
    /**
     * Signed-in state is taken from whether the vault holds a non-empty token; no server check
     * happens here.
     */
    var signedIn by mutableStateOf(api.vault.token.isNotEmpty())
        private set
    var tasks by mutableStateOf(emptyList<CreationTask>())
        internal set
    var taskLoadError by mutableStateOf("")
        private set
    var tasksLoaded by mutableStateOf(false)
        private set
    var taskLimit by mutableIntStateOf(50)
        private set
    var taskTotal by mutableIntStateOf(0)
        private set
    var hasMoreTasks by mutableStateOf(false)
        private set

    var pendingAIConsent by mutableStateOf<Pair<Tool, Block>?>(null)
    var pendingPaidCancellation by mutableStateOf<CreationTask?>(null)
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var page by mutableStateOf("home")
    var selectedToolId by mutableStateOf<String?>(null)
    var sheet by mutableStateOf<String?>(null)
    var selectedTask by mutableStateOf<CreationTask?>(null)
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

    fun openPreview(urls: List<String>, video: Boolean = false, index: Int = 0) {
        // Opening a preview clears any comparison so only one overlay shows at a time.
        comparisonTask = null
        preview = urls to video
        // Clamp the requested index into the list; an empty list pins it to 0, and the preview
        // setter above has already reset it to 0.
        previewSelectedIndex = index.coerceIn(0, (urls.size - 1).coerceAtLeast(0))
    }

    var comparisonTask by mutableStateOf<CreationTask?>(null)
    val fields = mutableStateMapOf<String, String>()
    val media = mutableStateMapOf<String, List<Uri>>()
    val submitting = mutableStateMapOf<String, Boolean>()
    internal val scriptSubmissionGates = mutableMapOf<String, String>()
    private val submissionGates = mutableMapOf<String, String>()
    val scriptJobs = mutableStateMapOf<String, String>()
    private val savingResults = mutableSetOf<String>()
    private var refreshJob: Job? = null

    init {
        // Guest tasks are kept locally under "local.tasks.guest"; signed-in users get theirs from
        // refresh instead. A corrupt stored array yields an empty list.
        if (!signedIn) {
            tasks = runCatching { JSONArray(prefs.getString("local.tasks.guest", "[]")) }
                .getOrElse { JSONArray() }
                .objects()
                .map { CreationTask.parse(it) }
        }
        // Runs after the cached state above is loaded, so the screen has data while the refresh is
        // in flight.
        refresh()
    }

    val tool: Tool?
        get() = catalog.tools.firstOrNull { it.id == selectedToolId }

    /**
     * A blank or absent user id becomes "pending-auth" while signed in but before the user loads,
     * otherwise "guest".
     */
    internal val owner: String
        get() = (user?.text("id") ?: "").ifBlank { if (signedIn) "pending-auth" else "guest" }

}
