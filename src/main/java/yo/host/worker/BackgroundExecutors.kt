package yo.host.worker

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object BackgroundExecutors {
    /** Runs the work on the main thread. */
    @JvmStatic
    fun uiExecutor(): Executor {
        // Each call makes a new handler; work is always posted, so it runs later even when called
        // on the main thread.
        val handler = Handler(Looper.getMainLooper())
        return Executor { handler.post(it) }
    }
}
