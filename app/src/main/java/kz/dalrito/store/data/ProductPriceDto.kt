/*
 * Serializable price: a whole-number amount, its currency and a price-list identifier.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductPriceDto(
    val amountMinor: Long,
    val currency: String,
    val priceListId: String,
)
