// Stand-in for the licence / billing service, which is not rebuilt here: the app is never paid
// for, so the licence is always limited. Only a test's own call may set it otherwise.
package yo.host.model

class LicenseManager {
    private var limited = true

    fun isLimited(): Boolean = limited

    /** For a test's own call only. */
    fun setLimitedForTest(limited: Boolean) {
        this.limited = limited
    }
}
