/*
 * Hands out one shared controller for the main Looper, made on first request and kept in the
 * companion. It is made again whenever the main Looper differs by identity from the one it was
 * built for, so a controller of a replaced Looper is not handed out again; getDefault returns the
 * same one.
 */
package rs.lib.mp.thread

import android.os.Looper

class ThreadManager {
    companion object {
        private var main: ThreadController? = null
        private var mainLooper: Looper? = null

        @JvmStatic
        fun getMainController(): ThreadController {
            val looper = Looper.getMainLooper()
            if (main == null || mainLooper !== looper) {
                main = ThreadController(looper)
                mainLooper = looper
            }
            return main!!
        }

        /** The controller of the thread the model runs on: the main one. */
        @JvmStatic
        fun getDefault(): ThreadController = getMainController()
    }
}
