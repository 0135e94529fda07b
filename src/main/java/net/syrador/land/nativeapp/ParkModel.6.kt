package net.syrador.land.nativeapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ParkModel(context: Context) : AndroidViewModel(context as Application) {
  val prefs: SharedPreferences
  private val savingResults = mutableSetOf<String>()

  // On the first run for an account the current results are only recorded as saved;
  // afterwards every result not yet saved is downloaded once in the background.
  private fun reconcileSavedResults(remote: List<CreationTask>) {
    val account = owner
    val saved = "saved.results.$account"
    val initialized = "saved.initialized.$account"
    val finished = remote.filter { it.state == "success" }
    if (!prefs.getBoolean(initialized, false)) {
      prefs.edit()
        .putStringSet(saved, finished.flatMap { it.images + listOf(it.video).filter(String::isNotBlank) }.toSet())
        .putBoolean(initialized, true).apply()
      return
    }
    finished.forEach { task ->
      task.images.map { it to false }.plus(listOf(task.video).filter(String::isNotBlank).map { it to true }).forEach { (url, isVideo) ->
        val lock = "$account:$url"
        // The key pairs account and URL so the same file is never fetched twice at once; it is
        // removed in finally, so a failed or skipped save can be retried later.
        if (url !in prefs.getStringSet(saved, emptySet()).orEmpty() && savingResults.add(lock)) {
          viewModelScope.launch {
            try {
              // Account and sign-in are checked again inside the coroutine because the user may
              // have switched accounts or signed out after the launch was queued.
              if (owner == account && signedIn) {
                val context = getApplication<Application>()
                // Only this workflow's videos are converted; the converted photo and live photo
                // are saved in addition to the video itself.
                if (isVideo && task.workflow == "video.image-to-live.v1") {
                  val video = downloadMedia(context, this@ParkModel, url, asset = true, replaceVideo = true)
                  val (photo, livePhoto) = convertLocalMotion(context, video)
                  downloadMedia(context, this@ParkModel, Uri.fromFile(photo).toString(), asset = true, replaceVideo = false)
                  downloadMedia(context, this@ParkModel, Uri.fromFile(livePhoto).toString(), asset = false, replaceVideo = false)
                } else {
                  downloadMedia(context, this@ParkModel, url, isVideo, replaceVideo = false)
                }
                // The saved set is re-read here, not captured earlier, so URLs recorded by other
                // downloads finishing in parallel are kept.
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
   * Cancellation is dropped silently so a cleared scope never shows an error.
   */
  fun handle(error: Throwable) { if (error is CancellationException) return
    // A 401 status ends the session rather than only showing the error text.
    if (error is ApiException && error.status == 401) { signOut(); setMessage("登录已过期，请重新登录"); return }
    setMessage(error.message ?: "暂时无法完成，请重试")
  }

  fun action(block: suspend () -> Unit) { viewModelScope.launch { setBusy(true); try { block() } catch (error: Exception) { handle(error) } finally { setBusy(false) } } }

  fun login(mode: String, identity: String, secret: String, challenge: String) { action { loginRequest(mode, identity, secret, challenge) } }

}
