package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/** One page of orders. */
@Serializable
data class PaginatedOrders(val items: List<OrderDto> = emptyList())
