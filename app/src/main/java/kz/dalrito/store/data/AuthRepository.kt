/*
 * Handles phone login against VtaApi. requestCode asks for a code; verify sends phone and code,
 * and on Ok stores the returned session in TokenStore and resets the expiry flag. logout clears
 * stored tokens and resets that flag too.
 */
package kz.dalrito.store.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Авторизация: запрос кода по телефону и вход по коду.
 * Токены сохраняются в [TokenStore].
 */
class AuthRepository(
    private val api: VtaApi,
    private val tokens: TokenStore,
    private val session: SessionState,
) {
    /** true, когда сохранённая сессия истекла. */
    val sessionExpired: StateFlow<Boolean> = session.expired

    val isLoggedIn: Boolean get() = tokens.isLoggedIn
    val userName: String get() = tokens.userName

    suspend fun requestCode(phone: String): ApiResult<RequestCodeResponse> =
        safeCall { api.requestCode(RequestCodeRequest(phone)) }

    suspend fun verify(phone: String, code: String): ApiResult<AuthSessionDto> {
        val res = safeCall { api.verify(VerifyRequest(phone, code)) }
        if (res is ApiResult.Ok) {
            tokens.save(res.value)
            session.reset()
        }
        // An Err result is returned unchanged, leaving tokens and session state untouched.
        return res
    }

    fun logout() {
        tokens.clear()
        session.reset()
    }
}
