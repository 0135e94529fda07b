/*
 * Carries the HTTP status of a failed call along with its message.
 */
package net.syrador.land.nativeapp

class ApiException(val status: Int, message: String) : Exception(message)
