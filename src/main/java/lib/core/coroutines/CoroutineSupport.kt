package lib.core.coroutines

import app.log.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext

/**
 * The context the app's coroutines run with: an error that ends one is logged.
 */
object CoroutineSupport {
    /**
     * The handler only sees errors that reach a root coroutine, such as one started with launch.
     */
    val context: CoroutineContext = CoroutineExceptionHandler { _, e -> Logger.logException(e) }
}
