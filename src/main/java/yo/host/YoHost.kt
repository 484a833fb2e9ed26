package yo.host

import android.content.Context
import androidx.room.Room
import app.auth.FirebaseAuth
import app.core.RsSystemContext
import rs.lib.mp.file.FileSystem
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.screen.ScreenMonitor
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.database.LocationDatabase
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.cache.UserWeatherDiskLoadTask
import yo.lib.model.weather.cache.WeatherCachePurgeTask

/**
 * The app's host, created when the application starts: the main thread controller, the
 * preferences and the model.
 */
class YoHost private constructor(val context: Context) {
    val threadController: ThreadController = ThreadManager.getMainController()
    val preferences = Preferences(context)
    val model: Model
    val firebaseAuth = FirebaseAuth()

    init {
        RsSystemContext.init(context)
        FileSystem.instance.rootPath = context.filesDir.path
        NetworkMonitor.start(context)
        ScreenMonitor.start(context)
        val database = Room.databaseBuilder(context, LocationDatabase::class.java, "locations.db").build()
        model = Model(LocationManager(database.locationDao()))
    }

    class Preferences(context: Context) {
        private val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

        fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)
    }

    /**
     * The location manager with the home location, and the weather manager. start() reads the
     * stored places, downloads the home place when it is not known yet, and shows the home
     * location, whose weather then loads and keeps itself up to date.
     */
    class Model(val locationManager: LocationManager) {
        val weatherManager: WeatherManager = WeatherManager.geti()
        val homeLocation = Location(locationManager, "home")

        fun start(homeId: String) {
            UserWeatherDiskLoadTask().start()
            WeatherCachePurgeTask().start()
            val read = locationManager.readLocationInfos()
            read.onFinishSignal.add {
                if (LocationInfoCollection.geti().get(homeId) != null) {
                    selectHome(homeId)
                } else {
                    val download = locationManager.downloadLocationInfo(homeId)
                    download.onFinishSignal.add { if (download.isSuccess) selectHome(homeId) }
                }
            }
        }

        private fun selectHome(homeId: String) {
            locationManager.setHomeId(homeId)
            homeLocation.select(LocationManager.HOME_ID)
            homeLocation.weather.current.setAutoUpdate(true)
            homeLocation.weather.forecast.setAutoUpdate(true)
        }
    }

    companion object {
        /** The place the app starts with, a setting; by default London. */
        const val HOME_ID_PROPERTY = "home.location.id"

        private var instance: YoHost? = null

        @JvmStatic
        fun getInstance(): YoHost = instance ?: throw IllegalStateException("YoHost is not created")

        @JvmStatic
        fun geti(): YoHost = getInstance()

        /** Creates the host and starts its model. */
        @JvmStatic
        fun start(context: Context): YoHost {
            val host = YoHost(context.applicationContext)
            instance = host
            host.model.start(System.getProperty(HOME_ID_PROPERTY)?.ifEmpty { null } ?: "2643743")
            return host
        }
    }
}
