/*
 * Holds the whole catalog screen state as one immutable value, so each update makes a copy; the
 * defaults describe an idle, empty screen with no selection, cart or search.
 */
package kz.dalrito.store.ui

import kz.dalrito.store.data.CategoryDto
import kz.dalrito.store.data.ProductDto

data class CatalogUiState(
    val loading: Boolean = false,
    val products: List<ProductDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val selectedCategoryId: String? = null,
    val details: ProductDto? = null,
    val detailsLoading: Boolean = false,
    val cart: Map<String, CartLine> = emptyMap(),
    val submitting: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val search: String = "",
) {
    /** Sum of the cart's quantities, for the Cart tab's badge. */
    val cartCount: Double get() = cart.values.sumOf { it.quantity }
}
