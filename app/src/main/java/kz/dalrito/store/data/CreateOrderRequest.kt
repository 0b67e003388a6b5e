/*
 * Serializable body for creating an order: item inputs plus an optional comment.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderRequest(
    val items: List<OrderItemInput>,
    val comment: String? = null,
)
