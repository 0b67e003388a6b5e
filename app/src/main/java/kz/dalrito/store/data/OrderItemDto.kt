package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/**
 * Line item of an order. unitPriceMinor/lineTotalMinor are in minor units of [currency].
 */
@Serializable
data class OrderItemDto(
    val id: String,
    val productId: String,
    val name: String,
    val sku: String,
    val unit: String,
    val quantity: Double,
    val unitPriceMinor: Long,
    val lineTotalMinor: Long,
    val currency: String,
)
