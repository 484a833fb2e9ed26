package yo.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.Room
import app.auth.FirebaseAuth
import app.core.RsSystemContext
import rs.lib.mp.file.FileSystem
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.screen.ScreenMonitor
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import yo.host.model.LicenseManager
import yo.lib.model.database.OptionsDatabase
import yo.lib.model.landscape.LandscapeRepository
import yo.lib.model.landscape.LandscapeShowcaseRepository
import yo.host.geolocation.BackgroundDownloader
import yo.host.geolocation.GeoLocationMonitor
import java.util.Locale
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.database.LocationDatabase
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.cache.UserWeatherDiskLoadTask
import yo.lib.model.weather.cache.WeatherCachePurgeTask

/**
 * The app's host, created when the application starts: the main thread controller, the
 * preferences and the model.
 */
class YoHost private constructor(val context: Context) {
    /**
     * Taken when the host is constructed, which start() does from YoApplication.onCreate.
     */
    val threadController: ThreadController = ThreadManager.getMainController()
    val preferences = Preferences(context)
    val uiHandler = Handler(Looper.getMainLooper())
    /** The context landscapes read their files with. */
    @JvmField
    val landscapeContext: Context = context
    val model: Model
    val firebaseAuth = FirebaseAuth()
    val locationSettings = LocationSettings()
    val backgroundDownloader = BackgroundDownloader()

    /** The location cache that a geolocation request clears when it starts. */
    val locationCache = HashMap<String, LocationInfo>()

    /** The holder of the location manager. */
    val locationService: Model
        get() = model

    /**
     * The context, the file root, the monitors and the databases are set up before the model,
     * which is built last.
     */
    init {
        RsSystemContext.init(context)
        FileSystem.instance.rootPath = context.filesDir.path
        NetworkMonitor.start(context)
        ScreenMonitor.start(context)
        // Room's build() does not open the file; it opens on the first query.
        val database = Room.databaseBuilder(context, LocationDatabase::class.java, "locations.db").build()
        OptionsDatabase.open(context)
        model = Model(LocationManager(database.locationDao()))
        // Set after the Model exists, because the monitor is given the model's own location
        // manager.
        model.locationManager.geoLocationMonitor = GeoLocationMonitor(context, model.locationManager)
    }

    /** The locale of the app's texts: the first of the device's locales. */
    fun getLocale(): Locale = context.resources.configuration.locales[0]

    class Preferences(context: Context) {
        private val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

        /**
         * A key that was never stored reads as false.
         */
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
        val landscapeRepository = LandscapeRepository()
        val licenseManager = LicenseManager()
        /** The landscape showcase; the main screen brings it up to date when it opens. */
        val showcaseRepository = LandscapeShowcaseRepository()

        /** The home location now, with its weather and sun (the clock widget shows it). */
        val homeMoment = MomentModel(homeLocation, "home")

        /**
         * Enabled once, when the model is created, so the home moment keeps its weather and sun
         * for the whole life of the model.
         */
        init {
            homeMoment.weatherController.setEnabled(true)
            homeMoment.astro.setEnabled(true)
        }

        /**
         * A host calls start once, from YoHost.start.
         */
        fun start(homeId: String, autoLocation: Boolean) {
            val userWeatherLoad = UserWeatherDiskLoadTask()
            userWeatherLoad.onFinishSignal.add { weatherManager.userWeather.onChange.dispatch(weatherManager.userWeather) }
            userWeatherLoad.start()
            WeatherCachePurgeTask().start()
            landscapeRepository.readFromDatabase()
            landscapeRepository.observeInfoCollection()
            val read = locationManager.readLocationInfos()
            // With auto location the stored home id is not used, and no listener is added to the
            // read.
            if (autoLocation) {
                // the home place follows the place of the device's latest fix
                locationManager.onChange.add { if (locationManager.resolveHomeId() != homeLocation.mainId) selectHome() }
                locationManager.isGeoLocationEnabled = true
                locationManager.geoLocationMonitor.requestMonitoring()
                return
            }
            read.onFinishSignal.add {
                // A place that is already stored is selected at once. An unknown one is downloaded
                // first, and a failed download leaves no home selected.
                if (LocationInfoCollection.geti().get(homeId) != null) {
                    selectHome(homeId)
                } else {
                    val download = locationManager.downloadLocationInfo(homeId)
                    download.onFinishSignal.add { if (download.isSuccess) selectHome(homeId) }
                }
            }
        }

        private fun selectHome(homeId: String) {
            // The id is stored first, because selectHome() selects the HOME_ID alias and not the
            // place id itself.
            locationManager.setHomeId(homeId)
            selectHome()
        }

        private fun selectHome() {
            homeLocation.select(LocationManager.HOME_ID)
            // Auto update is switched on for both the current weather and the forecast each time
            // the home is selected.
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
            // The application context is used so that the host, which lives as long as the app,
            // holds no activity.
            val host = YoHost(context.applicationContext)
            // Set before the model starts, so code that runs from the model's start can already
            // reach the host through getInstance().
            instance = host
            // A missing or empty property falls back to the default id.
            host.model.start(System.getProperty(HOME_ID_PROPERTY)?.ifEmpty { null } ?: "2643743", host.locationSettings.isAutoLocation())
            return host
        }
    }
}
