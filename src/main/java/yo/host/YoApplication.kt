package yo.host

import android.app.Application

/**
 * The application: creates the host when it starts.
 */
class YoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        YoHost.start(this)
    }
}
