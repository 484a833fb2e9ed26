package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import yo.host.YoHost
import yo.host.ui.landscape.model.LandscapeItem
import yo.host.ui.landscape.repository.LandscapeItemFactory
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.LandscapeConstantKt
import yo.skyeraser.core.SelectionInfoRepository

/**
 * Holds the card of a landscape (LandscapeCardFragment) and returns its result: RESULT_OK with
 * the landscape to show (data) and, for the geolocation, the chosen binding ("bindingPropItem"),
 * 11 when the landscape was deleted, 12 when it was edited.
 */
class LandscapeCardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores the fragment itself, and adding it again
        // would make two.
        if (savedInstanceState != null) return
        val id = checkNotNull(intent.getStringExtra(EXTRA_LANDSCAPE_ID))
        // An id that is not in the collection still gets a card, through a new LandscapeInfo.
        val info = LandscapeInfoCollection.geti()[id] ?: LandscapeInfo(id)
        // Local and content-url landscapes count as "author", remote ones as "recent", and any
        // other id gets a null source.
        val source = if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) "author"
            else if (LandscapeInfo.isRemote(id)) "recent" else null
        val item: LandscapeItem = LandscapeItemFactory.create(source, info, SelectionInfoRepository(this))
        val fragment = LandscapeCardFragment()
        // The location-name extra is required; createHomeIntent always puts it, as an empty string
        // when there is no name.
        fragment.arguments = LandscapeCardFragment.createArguments(checkNotNull(intent.getStringExtra(EXTRA_LOCATION_NAME)),
            intent.getBooleanExtra(EXTRA_IS_GEO_LOCATION, false), item)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onBackPressed() {
        // The fragment handles back first; the default back runs only when there is no fragment or
        // it did not handle the key.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as LandscapeCardFragment?
        if (fragment?.doBackPressed() != true) super.onBackPressed()
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        const val EXTRA_LOCATION_NAME = "locationName"
        const val EXTRA_IS_GEO_LOCATION = "isGeoLocation"

        /** The card of the home place's landscape (the default one when it names none). */
        fun createHomeIntent(context: Context): Intent {
            val manager = YoHost.geti().model.locationManager
            val isGeoLocation = manager.isGeoLocationEnabled
            val info = YoHost.geti().model.homeLocation.info
            // When geolocation is on, the geolocation's landscape comes first, then the home
            // info's, then the default.
            val landscape = (if (isGeoLocation) manager.geoLocationInfo.landscape else null) ?: info?.landscape
            return Intent(context, LandscapeCardActivity::class.java)
                .putExtra(EXTRA_LANDSCAPE_ID, landscape ?: LandscapeConstantKt.ID_LANDSCAPE_DEFAULT)
                .putExtra(EXTRA_LOCATION_NAME, info?.formatTitle() ?: "")
                .putExtra(EXTRA_IS_GEO_LOCATION, isGeoLocation)
        }

        /**
         * Applies the card's result to the home place: the landscape it opened (with the binding
         * chosen for the geolocation: 0 wherever the device is, 1 only at its place), a deleted
         * landscape is shown no more, an edited one is shown again.
         */
        fun applyResult(resultCode: Int, data: Intent?) {
            val manager = YoHost.geti().model.locationManager
            // Nothing is applied when there is no home info or the result carries no item.
            val home = YoHost.geti().model.homeLocation.info ?: return
            val geo = manager.geoLocationInfo
            val item = data?.getParcelableExtra<LandscapeItem>("item") ?: return
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The data URI is preferred over the item's own id.
                    val id = data.data?.toString() ?: item.landscapeId
                    // "bindingPropItem" is already the choice index. Without it, bindingType minus
                    // 1 is used, so type 2 gives 1, and the default of 1 gives 0.
                    val binding = data.getIntExtra("bindingPropItem", data.getIntExtra("bindingType", 1) - 1)
                    // With the geolocation bound everywhere, only the geolocation's landscape
                    // changes, and the home info is not stored.
                    if (manager.isGeoLocationEnabled && binding == 0) {
                        geo.landscape = id
                        return
                    }
                    home.landscape = id
                    manager.putLocationInfo(home)
                }
                11 -> {
                    // The geolocation's landscape is cleared in memory only; putLocationInfo is
                    // called just for the home.
                    if (geo.landscape == item.landscapeId) geo.landscape = null
                    if (home.landscape == item.landscapeId) {
                        home.landscape = null
                        manager.putLocationInfo(home)
                    }
                }
                // The home info is stored again unchanged.
                12 -> manager.putLocationInfo(home)
            }
        }
    }
}
