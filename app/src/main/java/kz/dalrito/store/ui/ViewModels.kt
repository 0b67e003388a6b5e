/*
 * Helpers that shape product data for the UI: quantity rounding and mapping a product into a cart
 * line.
 */
package kz.dalrito.store.ui

import kotlin.math.ceil
import kotlin.math.round
import kz.dalrito.store.data.ProductDto

/** Интервал автообновления, 30 секунд. */
const val REFRESH_AFTER_MS = 30_000L

/**
 * Округляет количество: при `decimals` ≤ 0 — вверх до целого,
 * иначе — до 0.001.
 */
fun roundQuantity(value: Double, decimals: Int): Double {
    // Any positive decimals gives three places: (2.1, 0) gives 3.0, while (1.23456, 2) gives
    // 1.235.
    if (decimals <= 0) return ceil(value)
    val f = 1000.0
    return round(value * f) / f
}

/**
 * A missing price leaves both unitPriceMinor and currency null, and the cover falls back to the first
 * image.
 */
fun ProductDto.toCartLine(quantity: Double): CartLine = CartLine(
    productId = id,
    name = name,
    unit = unit,
    quantity = quantity,
    quantityDecimals = quantityDecimals,
    unitPriceMinor = price?.amountMinor,
    currency = price?.currency,
    coverImage = coverImage ?: images.firstOrNull(),
)
