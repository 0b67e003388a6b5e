/*
 * Runs VtaApi order calls through safeCall and returns ApiResult. createAndSubmit makes two calls
 * in order: it creates the order, then submits it using the id of the order just created.
 */
package kz.dalrito.store.data

import java.util.UUID

/**
 * Создание и подтверждение заказа.
 */
class OrdersRepository(private val api: VtaApi) {

    suspend fun list(): ApiResult<PaginatedOrders> = safeCall { api.orders() }

    suspend fun createAndSubmit(
        items: List<Pair<String, Double>>,
        comment: String? = null,
    ): ApiResult<OrderDto> {
        val created = safeCall {
            api.createOrder(CreateOrderRequest(items.map { (productId, qty) ->
                OrderItemInput(productId, qty)
            }, comment))
        }
        // An Err from creation is returned as is, so submission runs only after a successful
        // create.
        return when (created) {
            is ApiResult.Err -> created
            is ApiResult.Ok -> safeCall {
                // A new random UUID string is generated on every call, so each retry of
                // createAndSubmit also creates a new order.
                api.submitOrder(created.value.id, UUID.randomUUID().toString())
            }
        }
    }
}
