/*
 * Models a call outcome: Ok carries the value, Err carries failure details.
 */
package kz.dalrito.store.data

/** Результат запроса: успех либо ошибка с кодом. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val message: String, val code: String? = null) : ApiResult<Nothing>
}
