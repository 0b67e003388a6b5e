/*
 * Keeps the session (tokens and the user's name) in SharedPreferences, so it survives a restart.
 */
package kz.dalrito.store.data

import android.content.Context

class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    val isLoggedIn: Boolean get() = refreshToken != null
    val userName: String get() = prefs.getString(KEY_NAME, null).orEmpty()

    fun save(session: AuthSessionDto) {
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_NAME, session.user.fullName)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_NAME = "user_name"
    }
}
