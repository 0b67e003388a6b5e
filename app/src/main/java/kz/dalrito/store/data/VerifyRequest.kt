/*
 * Serializable request body pairing a phone number with the code entered for it, sent by
 * VtaApi.verify.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(val phone: String, val code: String)
