/*
 * Shows a DiagnosticReport in a modal dialog. The base URL comes first, then one row per step in
 * report order, each with a pass or fail mark, a localized title from checkTitle and the step's
 * detail. A hint follows when allOk is false. Tapping outside and pressing OK both call onDismiss,
 * and the dialog keeps no state except its scroll position.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.dalrito.store.R
import kz.dalrito.store.data.DiagCheck
import kz.dalrito.store.data.DiagnosticReport

/**
 * These are fixed colours rather than theme colours, so the pass and fail marks keep the same hue
 * under any colour scheme.
 */
private val OkColor = Color(0xFF2E7D32)
private val FailColor = Color(0xFFB3261E)

@Composable
fun DiagnosticsDialog(report: DiagnosticReport, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(stringResource(R.string.diag_title)) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text(
                    report.baseUrl,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // With an empty step list, only the URL and possibly the hint are shown.
                report.steps.forEach { step ->
                    Row(Modifier.padding(vertical = 6.dp)) {
                        Text(
                            if (step.ok) "✓" else "✗",
                            color = if (step.ok) OkColor else FailColor,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                checkTitle(step.check),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // A failed step's detail uses FailColor so its reason stands out,
                            // while passing details stay in the muted variant colour.
                            Text(
                                step.detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (step.ok) MaterialTheme.colorScheme.onSurfaceVariant else FailColor,
                            )
                        }
                    }
                }
                // The hint depends only on allOk, not on scanning the steps here.
                if (!report.allOk) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.diag_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

@Composable
private fun checkTitle(check: DiagCheck): String = when (check) {
    DiagCheck.BaseUrl -> stringResource(R.string.diag_base_url)
    DiagCheck.Protocol -> stringResource(R.string.diag_protocol)
    DiagCheck.Dns -> stringResource(R.string.diag_dns)
    DiagCheck.Tcp -> stringResource(R.string.diag_tcp)
    DiagCheck.Health -> stringResource(R.string.diag_health)
}
