package kz.dalrito.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kz.dalrito.store.ui.AppRoot
import kz.dalrito.store.ui.theme.VtaTheme

/** The app's only activity: the Compose UI over the application's container. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as StoreApp).container
        setContent { VtaTheme { AppRoot(container) } }
    }
}
