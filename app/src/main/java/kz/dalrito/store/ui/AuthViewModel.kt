/*
 * Drives a phone-number sign-in flow: requestCode normalizes the typed phone to E.164, asks the
 * repository for a one-time code and starts a resend countdown, and verify sends the six-digit
 * code and marks the user logged in. All UI state lives in one immutable AuthUiState held in a
 * MutableStateFlow and is replaced through copy, so each action updates it atomically. A collector
 * started at construction resets the session whenever the repository reports expiry. The shared
 * timerJob lets login, logout and expiry all stop the countdown.
 */
package kz.dalrito.store.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kz.dalrito.store.data.ApiResult
import kz.dalrito.store.data.AuthRepository
import kz.dalrito.store.data.ServerDiagnostics

class AuthViewModel(
    private val repository: AuthRepository,
    private val diagnostics: ServerDiagnostics,
) : ViewModel() {

    /**
     * Seeded from the repository, so a stored session opens straight into the logged-in view.
     */
    private val _state = MutableStateFlow(
        AuthUiState(
            isLoggedIn = repository.isLoggedIn,
            userName = repository.userName,
        )
    )
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    private var timerJob: Job? = null

    init {
        // Сессия истекла → мягко возвращаем на экран входа.
        viewModelScope.launch {
            repository.sessionExpired.collect { expired ->
                if (expired) {
                    // Cancel the countdown first; otherwise it would keep writing resendSeconds
                    // into the reset state, which starts with no countdown.
                    timerJob?.cancel()
                    _state.update {
                        it.copy(
                            isLoggedIn = false,
                            codeSent = false,
                            code = "",
                            loading = false,
                            resendSeconds = 0,
                            userName = null,
                            error = "session_expired",
                        )
                    }
                }
            }
        }
    }

    fun onPhoneChange(value: String) = _state.update { it.copy(phone = value, error = null) }
    /**
     * Input is cut to six characters to match the length check in verify, so "1234567" becomes
     * "123456".
     */
    fun onCodeChange(value: String) = _state.update { it.copy(code = value.take(6), error = null) }

    fun requestCode() {
        // A null result means the phone could not be normalized, so no network call is made.
        val e164 = PhoneFormatter.toE164(_state.value.phone)
        if (e164 == null) {
            _state.update { it.copy(error = "phone_invalid") }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = repository.requestCode(e164)) {
                is ApiResult.Ok -> {
                    // devCode from the response is kept in state until a successful verify clears
                    // it.
                    _state.update { it.copy(loading = false, codeSent = true, devCode = r.value.devCode) }
                    startCountdown(r.value.resendAfterSec)
                }
                is ApiResult.Err -> _state.update { it.copy(loading = false, error = r.code ?: r.message) }
            }
        }
    }

    fun verify() {
        val s = _state.value
        if (s.code.length != 6) {
            _state.update { it.copy(error = "code_invalid") }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The phone is normalized again from current state, and orEmpty sends an empty string
            // if it no longer parses.
            when (val r = repository.verify(PhoneFormatter.toE164(s.phone).orEmpty(), s.code)) {
                is ApiResult.Ok -> {
                    timerJob?.cancel()
                    _state.update { it.copy(loading = false, isLoggedIn = true, devCode = null, userName = r.value.user.fullName) }
                }
                is ApiResult.Err -> _state.update { it.copy(loading = false, error = r.code ?: r.message) }
            }
        }
    }

    /** Диагностика связности с сервером. */
    fun runDiagnostics() {
        _state.update { it.copy(diagRunning = true) }
        viewModelScope.launch {
            val report = diagnostics.run()
            _state.update { it.copy(diagRunning = false, report = report) }
        }
    }

    fun dismissDiagnostics() = _state.update { it.copy(report = null) }

    fun logout() {
        repository.logout()
        timerJob?.cancel()
        // Every field is reset to the AuthUiState defaults rather than copied, so no diagnostics
        // report or input carries over.
        _state.value = AuthUiState()
    }

    private fun startCountdown(seconds: Int) {
        timerJob?.cancel()
        // Emits the remaining seconds once per second: 3 gives 3, 2, 1 and then a final 0, while
        // zero or less goes straight to 0.
        timerJob = viewModelScope.launch {
            var left = seconds
            while (left > 0) {
                _state.update { it.copy(resendSeconds = left) }
                delay(1000)
                left--
            }
            _state.update { it.copy(resendSeconds = 0) }
        }
    }
}
