/*
 * Holds the orders screen state; the defaults give an idle, empty list with nothing selected.
 */
package kz.dalrito.store.ui

import kz.dalrito.store.data.OrderDto

data class OrdersUiState(
    val loading: Boolean = false,
    val orders: List<OrderDto> = emptyList(),
    val details: OrderDto? = null,
    val error: String? = null,
)
