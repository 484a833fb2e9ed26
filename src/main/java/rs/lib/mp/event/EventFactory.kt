package rs.lib.mp.event

/**
 * Makes an EventListener of a lambda.
 */
object EventFactory {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }

    @JvmStatic
    fun <T> createListener(block: (T) -> Unit): EventListener<T> = create(block)
}
