/*
 * Requests the referral rewards payload from the API through the model.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

internal suspend fun fetchReferralRewards(model: ParkModel): JSONObject = model.api.request("/v1/referrals/rewards")
