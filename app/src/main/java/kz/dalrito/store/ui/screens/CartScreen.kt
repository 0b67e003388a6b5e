/*
 * Renders the cart from a CatalogUiState snapshot. Each cart entry becomes a card with remove,
 * minus and plus buttons and a tappable quantity, followed by the total, an optional error line
 * and a checkout button. The screen keeps no cart data of its own: every change goes up through
 * callbacks keyed by product id, and the new values arrive in the next state. The only local state
 * is the line being edited. It opens QuantityDialog and is cleared on dismiss or right after
 * onSetQuantity is called.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kz.dalrito.store.R
import kz.dalrito.store.ui.CartLine
import kz.dalrito.store.ui.CatalogUiState
import kz.dalrito.store.ui.errorText
import kz.dalrito.store.ui.formatMoney
import kz.dalrito.store.ui.formatQuantity
import kz.dalrito.store.ui.unitLabel

/** Корзина: позиции, ±/ввод количества, сумма, отправка заказа. */
@Composable
fun CartScreen(
    state: CatalogUiState,
    onIncrease: (String) -> Unit,
    onDecrease: (String) -> Unit,
    onSetQuantity: (String, Double) -> Unit,
    onRemove: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the CartLine captured when its quantity was tapped, so the dialog keeps that line's
    // name, quantity and decimals even if the cart changes while it is open. remember keeps it
    // across recompositions only, so a configuration change closes the dialog.
    var editing by remember { mutableStateOf<CartLine?>(null) }
    // Rows follow the iteration order of state.cart's values.
    val lines = state.cart.values.toList()

    Column(modifier = modifier.fillMaxSize()) {
        // For an empty cart only this message is shown, so there is no total, no error text and no
        // checkout button.
        if (lines.isEmpty()) {
            Text(
                stringResource(R.string.cart_empty),
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // weight(1f) gives the list only the height left after the footer, which keeps the
            // total and the button on screen however long the list is.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LazyColumn keys must be unique, so each productId may appear in at most one
                // line. The key also lets rows keep their identity when other lines are removed.
                items(lines, key = { it.productId }) { line ->
                    CartRow(
                        line = line,
                        onIncrease = { onIncrease(line.productId) },
                        onDecrease = { onDecrease(line.productId) },
                        onEditQuantity = { editing = line },
                        onRemove = { onRemove(line.productId) },
                    )
                }
            }

            // The currency of the first line that has one labels the whole total, with KZT as the
            // fallback. The sum below does not compare currencies, so it assumes every priced line
            // uses the same one.
            val currency = lines.firstNotNullOfOrNull { it.currency } ?: "KZT"
            // A line with no lineTotalMinor adds 0. For example, totals of 150000, null and 25050
            // give 175050 minor units.
            val total = lines.sumOf { it.lineTotalMinor ?: 0L }

            HorizontalDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    Text(stringResource(R.string.total), style = MaterialTheme.typography.titleMedium)
                    // The count is the number of lines, not the sum of their quantities: 2.5 of
                    // one product plus 3 of another shows 2 positions.
                    Text(
                        stringResource(R.string.cart_positions, lines.size),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(formatMoney(total, currency), style = MaterialTheme.typography.titleMedium)
            }

            // When errorText gives no message for the code, an empty text is still laid out in the
            // error colour.
            state.error?.let { code ->
                Text(
                    errorText(code) ?: "",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Disabling the button while state.submitting is set stops a second submit before the
            // first one finishes.
            Button(
                onClick = onSubmit,
                enabled = !state.submitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    if (state.submitting) stringResource(R.string.sending)
                    else stringResource(R.string.checkout),
                )
            }
        }
    }

    // The dialog sits outside the Column, so it stays open even if the cart empties while it is
    // shown. Confirming reports the quantity for the captured productId and then closes the
    // dialog.
    editing?.let { line ->
        QuantityDialog(
            productName = line.name,
            initialQuantity = line.quantity,
            decimals = line.quantityDecimals,
            unit = line.unit,
            onDismiss = { editing = null },
            onConfirm = { qty ->
                onSetQuantity(line.productId, qty)
                editing = null
            },
        )
    }
}

/**
 * Draws one cart line. The callbacks arrive already bound to the line's product id, so this
 * composable never handles ids.
 */
@Composable
private fun CartRow(
    line: CartLine,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onEditQuantity: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail and its spacer appear only when coverImage is set; without it the text
            // starts at the card's padding.
            line.coverImage?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(line.name, style = MaterialTheme.typography.titleSmall)
                // Shows the unit price with its unit label, or the no_price text when
                // unitPriceMinor is null. The currency falls back to KZT for each line separately.
                Text(
                    line.unitPriceMinor?.let {
                        "${formatMoney(it, line.currency ?: "KZT")} / ${unitLabel(line.unit)}"
                    } ?: stringResource(R.string.no_price),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The line total is drawn only when it is known, which matches the zero it
                // contributes to the screen total when it is null.
                line.lineTotalMinor?.let {
                    Text(
                        formatMoney(it, line.currency ?: "KZT"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = null) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // Any lower limit on the quantity is up to whoever handles onDecrease; this row calls
            // it on every tap.
            IconButton(onClick = onDecrease) { Icon(Icons.Default.Remove, contentDescription = null) }
            // Клик по числу — открыть диалог точного ввода количества.
            Text(
                text = formatQuantity(line.quantity, line.quantityDecimals),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .clickable(onClick = onEditQuantity)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
            IconButton(onClick = onIncrease) { Icon(Icons.Default.Add, contentDescription = null) }
            // The unit label follows the plus button, so the quantity reads together with its
            // unit.
            Spacer(Modifier.width(4.dp))
            Text(
                unitLabel(line.unit),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Текстовая кнопка-количество. */
@Composable
fun QuantityTextButton(quantity: Double, decimals: Int, onClick: () -> Unit) {
    // Formats the quantity with the same formatQuantity call and decimals as the cart row, inside
    // a tappable text button.
    TextButton(onClick = onClick) {
        Text(formatQuantity(quantity, decimals))
    }
}
