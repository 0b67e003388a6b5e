/*
 * Holds one cart entry and derives its quantity step and price total.
 */
package kz.dalrito.store.ui

data class CartLine(
    val productId: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val quantityDecimals: Int = 0,
    val unitPriceMinor: Long? = null,
    val currency: String? = null,
    val coverImage: String? = null,
) {
    val step: Double get() = if (quantityDecimals > 0) 0.5 else 1.0
    /**
     * Truncates toward zero and stays null without a price: 1999 × 2.5 = 4997.5 becomes 4997.
     */
    val lineTotalMinor: Long? get() = unitPriceMinor?.let { (it * quantity).toLong() }
}
