package net.syrador.land.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows part 2 of 10 of the ParkModel class. It holds the foreground start-up
// routine, which refreshes state and runs a polling loop for tasks, payments and home data.
// Members used here but declared in other parts:
//   val signedIn: Boolean
//   val tasks: List<CreationTask>
//   val scriptJobs: SnapshotStateMap<String, String>
//   suspend fun checkWechatPayments()
//   fun refresh()
//   suspend fun loadHome()
//   suspend fun loadTasks()
//   fun resumeAppleSignIn()
class ParkModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the running poll loop so a later start can cancel it.
     */
    private var refreshJob: Job? = null

    fun startForeground() {
        refresh()
        resumeAppleSignIn()
        refreshJob?.cancel()
        // Cancelling the previous job before launching keeps a single polling loop alive when
        // startForeground is called again; without it, each call would add another loop.
        refreshJob = viewModelScope.launch {
            while (isActive) {
                val hotStatusWindow = tasks.any { it.active }
                val quietForProgress = !hotStatusWindow && scriptJobs.isEmpty()
                // Polls every 3 s while any task is active or a script job is pending, otherwise
                // every 12 s; the delay runs first, so the first poll follows refresh() by one
                // interval.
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

}
