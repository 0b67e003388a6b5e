/*
 * Keeps the orders screen state in one StateFlow that the view reads but cannot write, while load,
 * openOrder and closeOrder replace it with modified copies. Loading begins when the model is
 * constructed, and each later load call repeats the same request.
 */
package kz.dalrito.store.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kz.dalrito.store.data.ApiResult
import kz.dalrito.store.data.OrderDto
import kz.dalrito.store.data.OrdersRepository
import kz.dalrito.store.data.PaginatedOrders

class OrdersViewModel(private val repository: OrdersRepository) : ViewModel() {

    private val _state = MutableStateFlow(OrdersUiState())
    val state: StateFlow<OrdersUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // This runs before the coroutine starts, so the loading flag shows at once. A failed
        // request sets only error and leaves the previous items in place.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The coroutine is tied to viewModelScope, so it is cancelled with the model and never
            // writes state after that.
            when (val result = repository.list()) {
                is ApiResult.Ok ->
                    _state.update { it.copy(loading = false, orders = result.value.items) }
                is ApiResult.Err ->
                    _state.update { it.copy(loading = false, error = result.code ?: result.message) }
            }
        }
    }

    fun openOrder(order: OrderDto) {
        _state.update { it.copy(details = order, error = null) }
    }

    fun closeOrder() {
        _state.update { it.copy(details = null) }
    }
}
