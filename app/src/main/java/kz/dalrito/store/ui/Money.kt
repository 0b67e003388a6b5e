/*
 * Formats minor-unit money amounts and quantities as display strings, using fixed Russian-language
 * locales.
 */
package kz.dalrito.store.ui

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

fun formatMoney(amountMinor: Long, currencyCode: String): String {
    val locale = when (currencyCode) {
        "KZT" -> Locale("ru", "KZ")
        else -> Locale("ru", "RU")
    }
    val format = NumberFormat.getCurrencyInstance(locale)
    // An unknown code throws here, and the error is dropped so the locale's own currency stays.
    runCatching { format.currency = Currency.getInstance(currencyCode) }
    // Shows whole units only: 12345 minor becomes 123.45, which the format rounds to 123.
    format.minimumFractionDigits = 0
    format.maximumFractionDigits = 0
    return format.format(amountMinor.toDouble() / 100.0)
}

/** Quantity without noisy trailing zeros: 1, 2.5, 0.125. */
fun formatQuantity(value: Double, decimals: Int): String {
    if (decimals <= 0) return value.toLong().toString()
    // Rounds to three places first, so 2.0 gives "2.000", which trims to "2".
    val raw = String.format(Locale.US, "%.3f", value)
    return raw.trimEnd('0').trimEnd('.')
}
