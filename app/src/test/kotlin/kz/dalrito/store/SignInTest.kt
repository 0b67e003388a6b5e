package kz.dalrito.store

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
    fun signInShowsUserAndSurvivesRestart() {
        signIn()
        launch()
        waitFor(USER_NAME)
        assertTrue(has(str(R.string.tab_catalog)))
    }
}
