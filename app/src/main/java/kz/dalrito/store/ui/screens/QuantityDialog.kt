/*
 * Asks for an exact quantity of one product. The text is prefilled with the current quantity,
 * accepts a comma or a dot as the decimal separator, and is rounded to the product's precision
 * before it is confirmed. Apply stays disabled until the text parses to a positive number.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import kz.dalrito.store.R
import kz.dalrito.store.ui.formatQuantity
import kz.dalrito.store.ui.roundQuantity
import kz.dalrito.store.ui.unitLabel

@Composable
fun QuantityDialog(
    productName: String,
    initialQuantity: Double,
    decimals: Int,
    unit: String,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    var text by remember { mutableStateOf(formatQuantity(initialQuantity, decimals)) }
    // "2,5" and "2.5" both parse to 2.5; anything else gives null.
    val parsed = text.trim().replace(',', '.').toDoubleOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(productName) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                label = { Text("${stringResource(R.string.quantity_label)}, ${unitLabel(unit)}") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (decimals > 0) KeyboardType.Decimal else KeyboardType.Number,
                ),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { parsed?.let { onConfirm(roundQuantity(it, decimals)) } },
                enabled = parsed != null && parsed > 0,
            ) { Text(stringResource(R.string.quantity_apply)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
