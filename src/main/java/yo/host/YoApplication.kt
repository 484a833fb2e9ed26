package yo.host

import android.app.Application
import androidx.work.Configuration

/**
 * The application: creates the host when it starts, and gives WorkManager its configuration when
 * it is first used.
 */
class YoApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        YoHost.start(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
