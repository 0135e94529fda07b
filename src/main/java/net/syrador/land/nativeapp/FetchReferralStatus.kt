/*
 * Requests the referral status payload from the API through the model.
 */
package net.syrador.land.nativeapp

import org.json.JSONObject

internal suspend fun fetchReferralStatus(model: ParkModel): JSONObject = model.api.request("/v1/referrals/status")
