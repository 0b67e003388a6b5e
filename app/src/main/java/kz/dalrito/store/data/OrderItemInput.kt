/*
 * Serializable order line pairing a product id with a quantity, which can be fractional.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemInput(val productId: String, val quantity: Double)
