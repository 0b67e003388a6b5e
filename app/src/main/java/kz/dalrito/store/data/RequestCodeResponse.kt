/*
 * Response to a code request: expiry, resend delay and an optional code.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeResponse(
    val expiresInSec: Int,
    val resendAfterSec: Int,
    val devCode: String? = null,
)
