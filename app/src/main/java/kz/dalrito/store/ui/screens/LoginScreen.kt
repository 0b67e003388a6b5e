/*
 * Phone sign-in: the user types a phone number, requests a one-time code and enters it. The phone
 * field keeps its own TextFieldValue so the caret survives re-masking, and reports the formatted
 * text upward. Below the form sit an error line and a diagnostics button whose report opens in
 * DiagnosticsDialog.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kz.dalrito.store.R
import kz.dalrito.store.ui.AuthUiState
import kz.dalrito.store.ui.PhoneFormatter
import kz.dalrito.store.ui.errorText

@Composable
fun LoginScreen(
    state: AuthUiState,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onRequestCode: () -> Unit,
    onVerify: () -> Unit,
    onDiagnose: () -> Unit,
    onDismissDiagnostics: () -> Unit,
) {
    // Seeded from state.phone once; afterwards the field owns text and caret.
    var phone by remember { mutableStateOf(TextFieldValue(state.phone, TextRange(state.phone.length))) }

    // The Box centres the form while it fits; a taller form scrolls inside it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineSmall)

            OutlinedTextField(
                value = phone,
                onValueChange = { new ->
                    val old = phone
                    if (new.text == old.text) {
                        // Only the caret or selection moved: keep it as is.
                        phone = new
                    } else {
                        var input = new.text
                        var cursor = new.selection.start
                        // Backspace over a separator removes the digit before it instead, e.g.
                        // deleting the ")" in "+7 (701) 2" drops the "1".
                        if (new.text.length < old.text.length &&
                            new.text.filter { it.isDigit() } == old.text.filter { it.isDigit() }
                        ) {
                            val (trimmed, at) = PhoneFormatter.removeDigitBefore(old.text, old.selection.start)
                            input = trimmed
                            cursor = at
                        }
                        val (text, caret) = PhoneFormatter.formatWithCursor(input, cursor)
                        phone = TextFieldValue(text, TextRange(caret))
                        onPhoneChange(text)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.phone_label)) },
                placeholder = { Text(stringResource(R.string.phone_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )

            // The countdown replaces the label and keeps the button disabled until it reaches zero.
            Button(
                onClick = onRequestCode,
                enabled = !state.loading && state.resendSeconds == 0,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (state.resendSeconds > 0) stringResource(R.string.resend_in, state.resendSeconds)
                    else stringResource(R.string.send_code),
                )
            }

            if (state.codeSent) {
                state.devCode?.let {
                    Text(
                        stringResource(R.string.code_sent_dev, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                OutlinedTextField(
                    value = state.code,
                    onValueChange = onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.code_label)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Button(
                    onClick = onVerify,
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.sign_in)) }
            }

            if (state.loading) {
                Text(
                    stringResource(R.string.loading),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            errorText(state.error)?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            TextButton(onClick = onDiagnose, enabled = !state.diagRunning) {
                Text(
                    if (state.diagRunning) stringResource(R.string.diag_running)
                    else stringResource(R.string.diag_button),
                )
            }
        }
    }

    state.report?.let { DiagnosticsDialog(it, onDismissDiagnostics) }
}
