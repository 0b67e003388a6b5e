/*
 * Turns suspending calls into ApiResult values, reading HTTP error bodies with a shared lenient
 * Json parser.
 */
package kz.dalrito.store.data

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/** Lenient JSON parser used to decode the backend's error envelope. */
private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Runs a network call and converts every failure mode into [ApiResult].
 * Thrown [IOException] maps to a network error, HTTP errors try to parse the
 * backend error envelope, cancellation goes on to the caller, and anything else maps to an
 * unknown error.
 */
suspend fun <T> safeCall(block: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.Ok(block())
    } catch (error: HttpException) {
        // Any failure while reading or decoding the body yields null, so a 404 with a malformed
        // body becomes message "HTTP 404" with a null code.
        val parsed = try {
            error.response()?.errorBody()?.string()?.let {
                errorJson.decodeFromString(ApiErrorBody.serializer(), it)
            }
        } catch (_: Throwable) {
            null
        }
        ApiResult.Err(
            message = parsed?.error?.message ?: "HTTP ${error.code()}",
            code = parsed?.error?.code,
        )
    } catch (error: IOException) {
        // Transport failures get the fixed code network_error so callers can tell them apart from
        // HTTP errors.
        ApiResult.Err(message = error.message ?: "network_error", code = "network_error")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Other exceptions carry no code, so code stays null.
        ApiResult.Err(message = error.message ?: "unknown_error")
    }
