package kz.dalrito.store

import java.io.IOException
import kotlinx.coroutines.runBlocking
import kz.dalrito.store.data.ApiResult
import kz.dalrito.store.data.safeCall
import kz.dalrito.store.ui.CartLine
import kz.dalrito.store.ui.PhoneFormatter
import kz.dalrito.store.ui.formatQuantity
import kz.dalrito.store.ui.roundQuantity
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The rules that the jobs rest on, without Android. */
class RulesTest {
    @Test
    fun phoneMaskKeepsTheCaretOnDigitsAndDropsThePrefix() {
        assertEquals("+7 (701) 2" to 10, PhoneFormatter.formatWithCursor("+77012", 6))
        // caret after the 3rd typed digit of 11: the leading 8 is kept as a digit, the last one cut
        assertEquals("+7 (870) 123-45-67" to 9, PhoneFormatter.formatWithCursor("87012345678", 3))
        assertEquals("+7 (701) 234-56-78" to 18, PhoneFormatter.formatWithCursor("87012345678", 11))
    }

    @Test
    fun backspaceRemovesTheDigitBeforeSeparators() {
        assertEquals("+7 (70) 2" to 6, PhoneFormatter.removeDigitBefore("+7 (701) 2", 9))
        assertEquals("+7 (" to 0, PhoneFormatter.removeDigitBefore("+7 (", 0))
    }

    @Test
    fun phoneBecomesE164OrNothing() {
        assertEquals("+77012345678", PhoneFormatter.toE164("+7 (701) 234-56-78"))
        assertEquals("+77012345678", PhoneFormatter.toE164("8 701 234 56 78"))
        assertEquals("+77012345678", PhoneFormatter.toE164("7012345678"))
        assertNull(PhoneFormatter.toE164("+7 (701) 234"))
        assertNull(PhoneFormatter.toE164("+1 650 253 0000"))
    }

    @Test
    fun quantitiesRoundAndFormatByTheirDecimals() {
        assertEquals(3.0, roundQuantity(2.1, 0), 0.0)
        assertEquals(1.235, roundQuantity(1.23456, 2), 1e-9)
        assertEquals("2", formatQuantity(2.0, 3))
        assertEquals("0.125", formatQuantity(0.125, 3))
        assertEquals("2", formatQuantity(2.9, 0))
    }

    @Test
    fun cartLineStepsAndTotals() {
        val kg = CartLine("p", "Сыр", "kg", 2.5, quantityDecimals = 3, unitPriceMinor = 1999)
        assertEquals(0.5, kg.step, 0.0)
        assertEquals(4997L, kg.lineTotalMinor)
        assertEquals(1.0, kg.copy(quantityDecimals = 0).step, 0.0)
        assertNull(kg.copy(unitPriceMinor = null).lineTotalMinor)
    }

    @Test
    fun failuresBecomeCodesAndMessages() = runBlocking {
        fun http(code: Int, body: String) = HttpException(Response.error<Unit>(code, body.toResponseBody()))
        assertEquals(
            ApiResult.Err("Мало", "min_order_amount_not_reached"),
            safeCall { throw http(422, """{"error":{"code":"min_order_amount_not_reached","message":"Мало","extra":1}}""") },
        )
        assertEquals(ApiResult.Err("HTTP 404", null), safeCall { throw http(404, "<html>") })
        assertEquals(ApiResult.Err("refused", "network_error"), safeCall { throw IOException("refused") })
        assertEquals(ApiResult.Err("boom", null), safeCall { throw IllegalStateException("boom") })
        assertEquals(ApiResult.Ok(1), safeCall { 1 })
    }
}
