/*
 * Holds the catalog screen's state in a single StateFlow that every method changes through
 * copy-on-update, so collectors always get whole snapshots. Loading methods fetch categories,
 * products and product details from CatalogRepository in viewModelScope and merge the results back
 * into that state. Cart methods rebuild the cart map synchronously, keyed by product id. submit
 * sends the cart through OrdersRepository and clears it on success. One-shot messages stay in
 * state until consumeMessage clears them.
 */
package kz.dalrito.store.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kz.dalrito.store.data.ApiResult
import kz.dalrito.store.data.CatalogRepository
import kz.dalrito.store.data.CategoryDto
import kz.dalrito.store.data.OrderDto
import kz.dalrito.store.data.OrdersRepository
import kz.dalrito.store.data.ProductDto

class CatalogViewModel(
    private val catalogRepository: CatalogRepository,
    private val ordersRepository: OrdersRepository,
) : ViewModel() {
    /**
     * Time of the last successful product load in epoch milliseconds; 0 until one succeeds, so
     * refresh before then always passes the 30-second check.
     */
    private var lastLoadedAt = 0L
    // The pending product-list and product-detail requests. A newer request of the same kind, or
    // closing the product, cancels the pending one, so a late answer never replaces newer state.
    private var loadJob: Job? = null
    private var productJob: Job? = null
    private val _state = MutableStateFlow(CatalogUiState())
    val state: StateFlow<CatalogUiState> = _state.asStateFlow()

    /**
     * Starts the category and product requests together; neither waits for the other.
     */
    init {
        loadCategories()
        load()
    }

    fun loadCategories(force: Boolean = false) {
        // Failed fetches leave the list empty, so a later unforced call retries instead of
        // returning here.
        if (!force && _state.value.categories.isNotEmpty()) return
        viewModelScope.launch {
            when (val result = catalogRepository.categories()) {
                is ApiResult.Ok -> _state.update { it.copy(categories = result.value) }
                is ApiResult.Err -> Unit
            }
        }
    }

    // Returns the category itself if it is top-level, otherwise the top-level category containing it.
    fun parentOf(categories: List<CategoryDto>, categoryId: String?): CategoryDto? {
        if (categoryId == null) return null
        categories.firstOrNull { it.id == categoryId }?.let { return it }
        // Only direct children are searched, so deeper descendants and unknown ids give null.
        return categories.firstOrNull { parent ->
            parent.children.any { child -> child.id == categoryId }
        }
    }

    fun selectCategory(categoryId: String?) {
        // Reselecting the current category does nothing; a real change reloads silently, so the
        // current list stays visible until new products arrive.
        if (_state.value.selectedCategoryId == categoryId) return
        _state.update { it.copy(selectedCategoryId = categoryId) }
        load(silent = true)
    }

    fun load(search: String = _state.value.search, silent: Boolean = false) {
        _state.update { it.copy(loading = !silent, error = null, search = search) }
        // The category is read before launching, so the request uses the selection at call time.
        val categoryId = _state.value.selectedCategoryId
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A blank search is sent as null, meaning no text filter.
            when (val result = catalogRepository.products(search.ifBlank { null }, categoryId)) {
                is ApiResult.Ok -> {
                    lastLoadedAt = System.currentTimeMillis()
                    _state.update { it.copy(loading = false, products = result.value.items) }
                }
                is ApiResult.Err -> _state.update {
                    // A silent reload that fails keeps the products already shown and sets no
                    // error; only a load with nothing on screen reports it.
                    if (silent && it.products.isNotEmpty()) {
                        it.copy(loading = false)
                    } else {
                        it.copy(loading = false, error = result.code ?: result.message)
                    }
                }
            }
        }
    }

    // Skips reloading when the products were fetched less than 30 seconds ago, unless forced.
    fun refresh(force: Boolean = false) {
        if (!force && System.currentTimeMillis() - lastLoadedAt < REFRESH_AFTER_MS) return
        load(silent = true)
    }

    fun openProduct(product: ProductDto) {
        // The passed product is shown at once, and detailsLoading stays true only while the detail
        // request is pending.
        _state.update { it.copy(details = product, detailsLoading = true, error = null) }
        productJob?.cancel()
        productJob = viewModelScope.launch {
            // On success the fetched detail replaces the passed product; on failure the passed
            // product stays selected.
            when (val result = catalogRepository.product(product.id)) {
                is ApiResult.Ok -> _state.update { it.copy(details = result.value, detailsLoading = false) }
                is ApiResult.Err -> _state.update { it.copy(detailsLoading = false) }
            }
        }
    }

    fun closeProduct() {
        productJob?.cancel()
        _state.update { it.copy(details = null, detailsLoading = false) }
    }

    fun add(product: ProductDto) {
        _state.update { state ->
            val cart = state.cart.toMutableMap()
            val line = cart[product.id]
            cart[product.id] = if (line == null) {
                // A new line starts at 0.5 for products with fractional quantities and at 1.0
                // otherwise; repeated adds grow it by the line's step.
                product.toCartLine(if (product.quantityDecimals > 0) 0.5 else 1.0)
            } else {
                line.copy(quantity = line.quantity + line.step)
            }
            state.copy(cart = cart)
        }
    }

    fun increase(productId: String) {
        changeQuantity(productId) { it.quantity + it.step }
    }

    fun decrease(productId: String) {
        // Reaching zero or below returns null, which removes the line; for example 1.0 minus a
        // step of 1.0 gives 0.0 and drops it.
        changeQuantity(productId) { (it.quantity - it.step).takeUnless { value -> value <= 0.0 } }
    }

    private fun changeQuantity(productId: String, transform: (CartLine) -> Double?) {
        _state.update { state ->
            val line = state.cart[productId] ?: return@update state
            val nextQuantity = transform(line)
            val cart = state.cart.toMutableMap()
            if (nextQuantity == null) {
                cart.remove(productId)
            } else {
                cart[productId] = line.copy(quantity = roundQuantity(nextQuantity, line.quantityDecimals))
            }
            state.copy(cart = cart)
        }
    }

    fun setQuantity(productId: String, quantity: Double) {
        _state.update { state ->
            val line = state.cart[productId] ?: return@update state
            val cart = state.cart.toMutableMap()
            // Zero or negative quantities remove the line; other values are rounded to the line's
            // decimals.
            if (quantity <= 0.0) cart.remove(productId) else cart[productId] = line.copy(quantity = roundQuantity(quantity, line.quantityDecimals))
            state.copy(cart = cart)
        }
    }

    fun removeLine(productId: String) {
        _state.update { it.copy(cart = it.cart - productId) }
    }

    fun repeatOrder(order: OrderDto) {
        _state.update { state ->
            val cart = state.cart.toMutableMap()
            // Whole quantities get 0 decimals and fractional ones 3, so 2.0 gives 0 and 1.5 gives
            // 3.
            order.items.forEach { item ->
                val line = CartLine(
                    productId = item.productId,
                    name = item.name,
                    unit = item.unit,
                    quantity = item.quantity,
                    quantityDecimals = if (item.quantity % 1.0 == 0.0) 0 else 3,
                    unitPriceMinor = item.unitPriceMinor,
                    currency = item.currency
                )
                val existing = cart[item.productId]
                // A product already in the cart keeps its own line and only gains the ordered
                // quantity.
                cart[item.productId] = if (existing == null) line else existing.copy(quantity = existing.quantity + item.quantity)
            }
            state.copy(cart = cart, message = "cart_from_order:${order.number}")
        }
    }

    fun submit() {
        // The cart is snapshot before launching, and success replaces the whole cart with an empty
        // map, which also clears lines added while the request was pending.
        val lines = _state.value.cart.values.toList()
        if (lines.isEmpty()) return
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val result = ordersRepository.createAndSubmit(lines.map { it.productId to it.quantity })) {
                is ApiResult.Ok -> _state.update {
                    it.copy(submitting = false, cart = emptyMap(), message = "order_created:${result.value.number}")
                }
                is ApiResult.Err -> _state.update { it.copy(submitting = false, error = result.code ?: result.message) }
            }
        }
    }

    /**
     * Clears the one-shot message, so the same message is not shown again.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
