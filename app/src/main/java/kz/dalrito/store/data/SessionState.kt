/*
 * Whether the stored session has expired: set when token renewal fails, reset on login and logout.
 */
package kz.dalrito.store.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionState {
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    fun markExpired() { _expired.value = true }
    fun reset() { _expired.value = false }
}
