// Stand-in for the licence / billing service, which is not rebuilt here: the app is never paid
// for, so the licence is always limited.
package yo.host.model

class LicenseManager {
    fun isLimited(): Boolean = true
}
