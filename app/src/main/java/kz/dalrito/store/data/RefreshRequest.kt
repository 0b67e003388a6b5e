/*
 * Serializable single-field record holding one refresh token string.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
