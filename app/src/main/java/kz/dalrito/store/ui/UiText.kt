/*
 * Turns backend strings into display text: error codes, order statuses and unit codes are matched
 * against fixed literals and replaced with string resources for the current locale. These are
 * composables, so they can only be called during composition, where stringResource reads
 * resources. Error text and statuses without a match pass through unchanged.
 */
package kz.dalrito.store.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kz.dalrito.store.R

/** Маппинг кодов ошибок бэкенда → локализованный текст; прочий текст возвращается как есть. */
@Composable
fun errorText(codeOrMessage: String?): String? {
    // Null, empty or whitespace-only input returns null, never an empty string.
    if (codeOrMessage.isNullOrBlank()) return null
    // Several codes share one resource: both SMS rate codes and ip_rate_limited map to err_rate,
    // and invalid_token and session_expired map to one message. invalid_code and code_invalid map
    // to separate resources.
    return when (codeOrMessage) {
        "phone_invalid" -> stringResource(R.string.err_phone_invalid)
        "user_not_found" -> stringResource(R.string.err_user_not_found)
        "sms_rate_hour", "sms_rate_day" -> stringResource(R.string.err_rate)
        "ip_rate_limited" -> stringResource(R.string.err_rate)
        "invalid_code" -> stringResource(R.string.err_invalid_code)
        "code_expired" -> stringResource(R.string.err_code_expired)
        "code_locked" -> stringResource(R.string.err_code_locked)
        "code_invalid" -> stringResource(R.string.err_code_invalid)
        "invalid_token", "session_expired" ->
            stringResource(R.string.err_session_expired)
        "min_order_amount_not_reached" -> stringResource(R.string.err_min_amount)
        "cutoff_passed" -> stringResource(R.string.err_cutoff)
        "validation_error" -> stringResource(R.string.err_generic)
        "network_error" -> stringResource(R.string.err_network)
        else -> codeOrMessage
    }
}

/**
 * Maps an order status code to its localized label, and shows an unrecognized status as the raw
 * code.
 */
@Composable
fun statusLabel(status: String): String = when (status) {
    "draft" -> stringResource(R.string.status_draft)
    "submitted" -> stringResource(R.string.status_submitted)
    "confirmed" -> stringResource(R.string.status_confirmed)
    "in_progress" -> stringResource(R.string.status_in_progress)
    "ready" -> stringResource(R.string.status_ready)
    "delivered" -> stringResource(R.string.status_delivered)
    "rejected" -> stringResource(R.string.status_rejected)
    "cancelled" -> stringResource(R.string.status_cancelled)
    else -> status
}

/** Локализованная подпись единицы измерения; неизвестные единицы — как штуки. */
@Composable
fun unitLabel(unit: String): String = when (unit) {
    "kg" -> stringResource(R.string.unit_kg)
    "pack" -> stringResource(R.string.unit_pack)
    else -> stringResource(R.string.unit_piece)
}
