package kz.dalrito.store

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import kz.dalrito.store.ui.formatMoney
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopTest : AppTestBase() {
    private fun price(minor: Long, unit: Int) = "${formatMoney(minor, "KZT")} / ${str(unit)}"

    /** The − and + buttons on the row of the quantity [qty]. */
    private fun stepper(qty: String): Pair<SemanticsNodeInteraction, SemanticsNodeInteraction> {
        waitFor(qty)
        val row = compose.onAllNodesWithText(qty).fetchSemanticsNodes().first().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(qty)))
        val onRow = buttons.fetchSemanticsNodes().withIndex()
            .filter { (_, node) -> node.boundsInRoot.let { row in it.top..it.bottom } }
            .sortedBy { (_, node) -> node.boundsInRoot.left }
        return buttons[onRow.first().index] to buttons[onRow.last().index]
    }

    private fun search(text: String, wait: Boolean = true) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
        if (wait) compose.waitUntil(10_000) { compose.onAllNodes(isLoading).fetchSemanticsNodes().isEmpty() }
    }

    /** Gives a request held by [StoreBackend.slow] time to be answered, then lets the app handle it. */
    private fun afterSlowAnswer() {
        Thread.sleep(2_500)
        compose.waitForIdle()
    }

    /** Opens [product] from the catalog and waits for its details to arrive. */
    private fun open(product: String) {
        search(product)
        click(product)
        compose.waitUntil(10_000) { has(str(R.string.back)) && compose.onAllNodes(isLoading).fetchSemanticsNodes().isEmpty() }
    }

    private val isLoading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun addToCart(product: String) {
        open(product)
        click(str(R.string.add_to_cart))
        click(str(R.string.back))
        waitGone(str(R.string.add_to_cart))
    }

    private fun setQuantity(qty: String, value: String) {
        click(qty)
        waitFor(str(R.string.quantity_apply))
        compose.onNode(hasSetTextAction() and hasText(qty)).performTextReplacement(value)
        click(str(R.string.quantity_apply))
        waitGone(str(R.string.quantity_apply))
    }

    @Test
    fun catalogFiltersByCategoryAndSearchAndShowsPricePerUnit() {
        signIn()
        waitFor("Молоко 3,2% 1 л")
        assertTrue(has(price(45000, R.string.unit_piece)))
        assertTrue(has(price(380000, R.string.unit_kg)))
        assertTrue(has(str(R.string.no_price)))

        search("рис")
        waitGone("Молоко 3,2% 1 л")
        assertTrue(has("Рис длиннозёрный 900 г"))
        search("нет такого товара")
        waitGone("Рис длиннозёрный 900 г")
        assertTrue(compose.onAllNodesWithText("₸", substring = true).fetchSemanticsNodes().isEmpty())
        // a late answer to an earlier search does not replace the later search's products
        backend.slow = "рис" to 1_500L
        search("рис", wait = false)
        search("чай")
        waitFor("Чай чёрный, 100 пакетиков")
        afterSlowAnswer()
        assertTrue(has("Чай чёрный, 100 пакетиков"))
        assertFalse(has("Рис длиннозёрный 900 г"))
        search("")
        waitFor("Гречка ядрица 800 г")

        click("Молочные продукты")
        waitFor("Сыры")
        waitGone("Рис длиннозёрный 900 г")
        assertEquals(2, compose.onAllNodesWithText("Молочные продукты").fetchSemanticsNodes().size)
        assertTrue(has("Кефир 2,5% 900 мл") && has("Сыр Российский"))
        click("Сыры")
        waitGone("Кефир 2,5% 900 мл")
        assertTrue(has("Сыр Российский") && has("Брынза 250 г"))
    }

    @Test
    fun catalogLoadErrorIsShown() {
        signIn()
        waitFor("Молоко 3,2% 1 л")
        backend.stop()
        search("чай")
        waitFor(str(R.string.err_network))
    }

    @Test
    fun productDetailsAddStepExactQuantityAndBack() {
        signIn()
        open("Сыр Российский")
        waitFor(str(R.string.product_sku, "CHS-001"))
        assertTrue(has("Весовой"))
        click(str(R.string.add_to_cart))
        stepper("0.5").second.performClick()
        stepper("1").second.performClick()
        stepper("1.5").first.performClick()
        setQuantity("1", "2,345")
        waitFor("2.345")
        click(str(R.string.back))
        waitGone(str(R.string.product_sku, "CHS-001"))

        open("Молоко 3,2% 1 л")
        waitFor(str(R.string.product_sku, "MLK-001"))
        pressBack()
        waitGone(str(R.string.product_sku, "MLK-001"))
        assertTrue(has(str(R.string.cart_with_count, 1)))

        // a product closed before its details arrive stays closed
        backend.slow = "products/p-tea" to 1_500L
        search("чай")
        click("Чай чёрный, 100 пакетиков")
        click(str(R.string.back))
        waitGone(str(R.string.add_to_cart))
        afterSlowAnswer()
        assertFalse(has(str(R.string.add_to_cart)))
    }

    @Test
    fun cartStepsRoundsRemovesAndTotals() {
        signIn()
        addToCart("Сыр Российский")
        addToCart("Молоко 3,2% 1 л")
        addToCart("Рис длиннозёрный 900 г")
        click(str(R.string.tab_cart))
        waitFor(str(R.string.cart_positions, 3))
        setQuantity("0.5", "2,345")
        stepper("2.345").second.performClick() // kg go in steps of 0.5
        waitFor("2.845")
        setQuantity("1", "2.3") // milk: whole pieces round up
        stepper("3").first.performClick()
        waitFor("2")
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Рис длиннозёрный 900 г")))[0].performClick()
        waitFor(str(R.string.cart_positions, 2))
        // 2.845 kg × 3 800 ₸ + 2 × 450 ₸
        assertTrue(has(formatMoney(1081100 + 90000, "KZT")))
        stepper("2").first.performClick()
        stepper("1").first.performClick()
        waitFor(str(R.string.cart_positions, 1))
    }

    @Test
    fun placingAnOrderSubmitsItEmptiesTheCartAndListsIt() {
        signIn()
        addToCart("Чай чёрный, 100 пакетиков")
        addToCart("Молоко 3,2% 1 л")
        click(str(R.string.tab_cart))
        click(str(R.string.checkout))
        waitFor(str(R.string.order_sent, "A-1001"))
        assertTrue(has(str(R.string.cart_empty)))
        click(str(R.string.tab_orders))
        waitFor(str(R.string.status_submitted), substring = true)
        assertEquals(2, compose.onAllNodesWithText("A-1001", substring = true).fetchSemanticsNodes().size) // list and snackbar
    }

    @Test
    fun orderUnderTheMinimumIsRefusedAndTheCartKept() {
        signIn()
        addToCart("Молоко 3,2% 1 л")
        click(str(R.string.tab_cart))
        click(str(R.string.checkout))
        waitFor(str(R.string.err_min_amount))
        assertTrue(has(str(R.string.cart_positions, 1)))
    }

    @Test
    fun ordersListAndDetailWithBack() {
        signIn()
        click(str(R.string.tab_orders))
        waitFor(str(R.string.status_delivered), substring = true)
        assertTrue(has(str(R.string.status_cancelled), substring = true))
        click(str(R.string.refresh))
        click("A-1000", substring = true)
        waitFor(str(R.string.order_cancel_reason, "Отменён по просьбе клиента"))
        assertTrue(has(str(R.string.order_comment, "Позвонить перед доставкой")))
        assertTrue(has(str(R.string.order_created_at, "2025-11-10T05:00:00Z")))
        assertTrue(has("Чай чёрный, 100 пакетиков"))
        click(str(R.string.back))
        waitGone(str(R.string.order_items))
        click("A-0999", substring = true)
        waitFor(str(R.string.order_delivered_at, "2025-11-04T09:10:00Z"))
        pressBack()
        waitGone(str(R.string.order_items))
    }

    @Test
    fun repeatingAnOrderFillsTheCartAndOpensIt() {
        signIn()
        addToCart("Рис длиннозёрный 900 г")
        click(str(R.string.tab_orders))
        click("A-1000", substring = true)
        click(str(R.string.order_repeat))
        waitFor(str(R.string.cart_from_order, "A-1000"))
        assertTrue(has(str(R.string.cart_positions, 2)))
        assertTrue(has("4")) // rice: 1 in the cart + 3 from the order
        assertFalse(has(str(R.string.order_items)))
    }
}
