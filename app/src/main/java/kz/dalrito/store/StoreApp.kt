package kz.dalrito.store

import android.app.Application

/** The application: holds the one [AppContainer] of the process. */
class StoreApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
