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
    val loggedIn: Boolean = false,
    val phone: String = "",
    val code: String = "",
    val codeRequested: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val devCode: String? = null,
    val resendAfterSec: Int = 0,
    val userName: String? = null,
    // on-device diagnostics state and its report
    val diagnosing: Boolean = false,
    val diagnostics: DiagnosticReport? = null,
)
