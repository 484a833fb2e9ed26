package yo.host

import android.app.Application
import androidx.work.Configuration
import com.squareup.picasso.Picasso

/**
 * The application: creates the host when it starts, and gives WorkManager its configuration when
 * it is first used.
 */
class YoApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        // The base onCreate runs first, before Picasso and the host are set up.
        super.onCreate()
        // Picasso's own start-up provider is not in this manifest; the singleton is kept once set
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
        }
        // The host is created here, so YoHost.getInstance() throws if it is called before onCreate
        // has run.
        YoHost.start(this)
    }

    /**
     * The default configuration, built each time WorkManager asks for it.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
