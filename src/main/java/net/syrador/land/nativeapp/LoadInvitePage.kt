/*
 * Loads the invite screen by fetching referral status and rewards at the same time in the caller's
 * scope, then storing both in Compose states.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

internal suspend fun CoroutineScope.loadInvitePage(
    model: ParkModel,
    data: MutableState<JSONObject?>,
    rewards: MutableState<List<JSONObject>>,
) {
    val status = async { fetchReferralStatus(model) }
    val rewardData = async { fetchReferralRewards(model) }
    // Status is stored before rewards are awaited, and a missing rewards array goes to objects as
    // null.
    data.setInvitePageData(status.await())
    rewards.setInvitePageRewards(objects(rewardData.await().optJSONArray("rewards")))
}

internal fun MutableState<JSONObject?>.setInvitePageData(data: JSONObject) { value = data }

internal fun MutableState<List<JSONObject>>.setInvitePageRewards(list: List<JSONObject>) { value = list }
