package yo.host.ui.location.organizer.weatherload

/** The weather of a place as a row shows it: temperature text, icon drawable and whether it is up to date. */
data class WeatherInfo(val temperature: String, val iconId: Int, val isUpdated: Boolean)
