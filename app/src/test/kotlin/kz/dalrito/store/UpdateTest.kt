/*
 * Robolectric tests run the app's update flow against the in-process backend: the offer after
 * sign-in, the download, and the install step, which either hands a content URI to the installer
 * or first opens the unknown-sources settings. Other tests cover the "latest" answer and error
 * messages once the backend is stopped.
 */
package kz.dalrito.store

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Clearing the property makes the backend's update endpoint report the version code from its
     * data file instead of an override.
     */
    private fun offerNewVersion() = System.clearProperty("stub.update.versionCode")

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        offerNewVersion()
        // A leftover file in the updates folder, which the assertion below expects to be gone once
        // the offer appears.
        val old = File(app.cacheDir, "updates/store-2.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        // Permission is granted here, so install goes straight to the installer instead of the
        // settings screen the next test expects.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signIn()
        waitFor(str(R.string.update_version, "1.2.0"))
        assertFalse(old.exists())
        click(str(R.string.update_now))
        click(str(R.string.update_install))
        waitGone(str(R.string.update_ready_title))

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://kz.dalrito.store.fileprovider/updates/store-4.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes read back through the content URI must equal the bytes the backend served.
        assertArrayEquals(backend.updateFileBytes(), app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun installAsksForPermissionFirstAndLaterDismisses() {
        offerNewVersion()
        signIn()
        click(str(R.string.update_now))
        click(str(R.string.update_install))
        waitFor(str(R.string.update_allow_install))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        click(str(R.string.update_later))
        waitGone(str(R.string.update_ready_title))
    }

    @Test
    fun toolbarCheckSaysLatestWhenNothingIsNewer() {
        signIn()
        waitGone(str(R.string.update_latest)) // the check at start
        click(str(R.string.update_check))
        waitFor(str(R.string.update_latest))
    }

    @Test
    fun failedCheckAndFailedDownloadAreReported() {
        offerNewVersion()
        signIn()
        waitFor(str(R.string.update_now))
        backend.stop()
        click(str(R.string.update_now))
        // An empty argument leaves only the message's fixed part, so it is matched as a substring
        // of the shown text.
        waitFor(str(R.string.update_failed, ""), substring = true)
        // Waiting for the first message to go makes sure the next waitFor sees the one from the
        // manual check.
        waitGone(str(R.string.update_failed, ""))
        click(str(R.string.update_check))
        waitFor(str(R.string.update_failed, ""), substring = true)
    }
}
