/*
 * Thin read and write helpers over the scan screen's Compose MutableState holders: code,
 * permission flag, tag, success and error text, photo-reading flag and torch. Callers change that
 * state without touching .value directly, and every write triggers recomposition as usual.
 */
package net.syrador.land.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small readers and setters for the scan screen's state, used by redeemCode and pickPhoto.

fun readScanCode(code: MutableState<String>): String = code.value

fun scanGranted(granted: MutableState<Boolean>): Boolean = granted.value

fun setScanCode(code: MutableState<String>, value: String) { code.value = value }

fun setScanTag(tag: MutableState<JSONObject?>, value: JSONObject?) { tag.value = value }

fun setScanSuccess(success: MutableState<String>, value: String) { success.value = value }

fun setScanError(error: MutableState<String>, value: String) { error.value = value }

fun setReadingPhoto(reading: MutableState<Boolean>, value: Boolean) { reading.value = value }

fun setScanTorch(torch: MutableState<Boolean>, value: Boolean) { torch.value = value }
