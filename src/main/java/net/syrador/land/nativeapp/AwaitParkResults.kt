package net.syrador.land.nativeapp

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

/** Fans out one async job per park group, then awaits each in order and wraps its outcome in a Result. */
internal suspend fun CoroutineScope.awaitParkResults(
    groups: List<List<Pair<String, Uri>>>, data: LinkedHashMap<String, String>, requestId: String,
    tool: Tool, imageGroups: LinkedHashMap<String, List<Int>>, model: ParkModel, endpoint: String,
    submissionOwner: String, step: String, gate: String, accepted: Set<String>, pendingKey: String,
): List<Result<JSONObject>> = groups.mapIndexed { index, group ->
    async {
        // Every group is started before any await, so jobs run concurrently; results keep group
        // order. runCatching turns one failed job into a failure entry instead of losing the
        // others' results.
        model.submitResult(
            data, groups, requestId, index, tool, group, endpoint, gate,
            accepted, submissionOwner, step, pendingKey, imageGroups,
        )
    }
}.map { runCatching { it.await() } }
