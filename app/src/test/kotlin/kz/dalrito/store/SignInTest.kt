package kz.dalrito.store


import androidx.compose.ui.test.onAllNodesWithText
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTestBase() {
    @Test
    fun startOpensLoginScreen() {
        launch()
        waitFor(str(R.string.login_title))
        assertTrue(has(str(R.string.phone_label)))
    }

    @Test
    fun signInShowsMaskCountdownAndUserAndSurvivesRestart() {
        launch()
        val code = requestCode("87011234567")
        assertTrue(has("+7 (701) 123-45-67"))
        assertTrue(has(str(R.string.resend_in, 30)))
        type(str(R.string.code_label), code)
        click(str(R.string.sign_in))
        waitFor(USER_NAME)
        launch()
        waitFor(USER_NAME)
        assertTrue(has(str(R.string.tab_catalog)))
    }

    @Test
    fun signInErrorsAreShownInRussian() {
        launch()
        type(str(R.string.phone_label), "70112")
        click(str(R.string.send_code))
        waitFor(str(R.string.err_phone_invalid))
        assertFalse(has(str(R.string.code_sent_dev, ""), substring = true))
        type(str(R.string.phone_label), "7019999999")
        click(str(R.string.send_code))
        waitFor(str(R.string.err_user_not_found))
    }

    @Test
    fun wrongAndShortCodesAreRefused() {
        launch()
        val code = requestCode("7011234567")
        type(str(R.string.code_label), "123")
        click(str(R.string.sign_in))
        waitFor(str(R.string.err_code_invalid))
        type(str(R.string.code_label), if (code == "000000") "111111" else "000000")
        click(str(R.string.sign_in))
        waitFor(str(R.string.err_invalid_code))
        assertFalse(has(USER_NAME))
    }

    @Test
    fun diagnosticsPassAgainstTheServerAndOkClosesThem() {
        launch()
        click(str(R.string.diag_button))
        waitFor(str(R.string.diag_title))
        for (step in listOf(R.string.diag_base_url, R.string.diag_protocol, R.string.diag_dns, R.string.diag_tcp, R.string.diag_health)) {
            assertTrue(has(str(step)))
        }
        assertEquals(5, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
        assertFalse(has(str(R.string.diag_hint)))
        click("OK")
        waitGone(str(R.string.diag_title))
    }

    @Test
    fun diagnosticsShowTcpAndHealthFailuresOnAClosedPort() {
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("store.api.baseUrl", "http://127.0.0.1:$closed/api/v1/")
        launch()
        click(str(R.string.diag_button))
        waitFor(str(R.string.diag_hint))
        assertEquals(2, compose.onAllNodesWithText("✗").fetchSemanticsNodes().size)
        assertTrue(has("TCP 127.0.0.1:$closed", substring = true))
    }

    @Test
    fun logoutReturnsToLoginAndForgetsTheSession() {
        signIn()
        click(str(R.string.logout))
        waitFor(str(R.string.login_title))
        launch()
        waitFor(str(R.string.login_title))
        assertFalse(has(USER_NAME))
    }

    @Test
    fun expiredTokenIsRenewedAndARefusedRenewalEndsTheSession() {
        signIn()
        waitFor("Молоко 3,2% 1 л") // the first loads end before the tokens do
        click(str(R.string.tab_orders))
        waitFor("A-0999", substring = true)
        backend.expireAccessTokens()
        backend.revokeRefreshTokens()
        click(str(R.string.refresh))
        waitFor(str(R.string.err_session_expired))
        assertTrue(has(str(R.string.login_title)))
        // the same login screen, whose countdown stopped at the sign-in, sends a new code at once
        assertTrue(has(str(R.string.send_code)))
        val code = requestCode("7011234567")
        type(str(R.string.code_label), code)
        click(str(R.string.sign_in))
        waitFor(USER_NAME)
        assertTrue(has(str(R.string.tab_catalog)))

        backend.expireAccessTokens()
        launch() // new screens load everything with the expired token
        click(str(R.string.tab_orders))
        waitFor("A-0999", substring = true)
    }
}
