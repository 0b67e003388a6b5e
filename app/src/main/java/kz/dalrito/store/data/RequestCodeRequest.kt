/*
 * Serializable single-field record carrying the phone number as a plain string.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeRequest(val phone: String)
