/*
 * The backend's error envelope {"error":{"code":...,"message":...}}, read by safeCall.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiError? = null) {
    @Serializable
    data class ApiError(val code: String? = null, val message: String? = null)
}
