/*
 * Immutable state of the login screen, carried from phone entry through code request to a
 * signed-in user, plus diagnostics progress and its report.
 */
package kz.dalrito.store.ui

import kz.dalrito.store.data.DiagnosticReport

/**
 * The defaults describe a logged-out user who has not yet requested a code.
 */
data class AuthUiState(
    val isLoggedIn: Boolean = false,
    val phone: String = "",
    val code: String = "",
    val codeSent: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val devCode: String? = null,
    val resendSeconds: Int = 0,
    val userName: String? = null,
    // on-device diagnostics state and its report
    val diagRunning: Boolean = false,
    val report: DiagnosticReport? = null,
)
