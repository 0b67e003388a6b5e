/*
 * Runs the whole app as a user would: MainActivity under Robolectric, its real AppContainer and
 * Retrofit client, against the backend stand-in (stubs/) started for each test.
 */
package kz.dalrito.store

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.dalrito.store.stubs.StoreBackend
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// wider than 320dp, a text field in a dialog never gets idle under Robolectric (its issue 8460)
@Config(qualifiers = "w320dp-h800dp-xhdpi")
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val backend: StoreBackend = StoreBackend().start().also {
        System.setProperty("store.api.baseUrl", it.baseUrl)
        // the stand-in offers the app's own version unless a test asks for a newer one
        System.setProperty("stub.update.versionCode", BuildConfig.VERSION_CODE.toString())
    }
    var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        backend.stop()
        System.clearProperty("store.api.baseUrl")
        System.clearProperty("stub.update.versionCode")
    }

    fun str(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    /** Starts MainActivity anew, as when the app is opened again. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { has(text, substring) }

    fun waitGone(text: String) = compose.waitUntil(10_000) { !has(text) }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String, substring: Boolean = false) {
        val target = compose.onAllNodes((hasText(text, substring) and !hasSetTextAction()) or hasContentDescription(text))
        compose.waitUntil(10_000) { target.fetchSemanticsNodes().isNotEmpty() }
        target.onFirst().performClick()
    }

    fun type(label: String, text: String) = compose.onAllNodesWithText(label).onFirst().performTextReplacement(text)

    /** Requests a code for [phone] (typed as digits) and returns the dev code shown on screen. */
    fun requestCode(phone: String): String {
        type(str(R.string.phone_label), phone)
        click(str(R.string.send_code))
        val prefix = str(R.string.code_sent_dev, "")
        waitFor(prefix, substring = true)
        val shown = compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes().first()
        return Regex("\\d{6}").find(shown.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString())!!.value
    }

    /** Signs in as the stand-in's first user through the login screen. */
    fun signIn() {
        launch()
        val code = requestCode("7011234567")
        type(str(R.string.code_label), code)
        click(str(R.string.sign_in))
        waitFor(USER_NAME)
    }

    companion object {
        const val USER_NAME = "Айгерим Сапарова"
    }
}
