/*
 * Shows a text over a host container for a set time. play() adds it to the host; when the timer
 * ticks, it dispatches onFadeOut, removes itself from the host and dispatches onFinish. centerX,
 * centerY and duration must be set before play(), which reads them once.
 */
package app.ui.location

import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Timer
import rs.lib.pixi.text.FontStyle
import rs.lib.pixi.text.TextField

/**
 * A message that shows centred at (centerX, centerY) in the container for the duration, then
 * fades out and removes itself.
 */
class FlashText(fontStyle: FontStyle, private val host: Container) : Container() {
    val txt = TextField(fontStyle)
    var centerX = 0f
    var centerY = 0f
    private var type = TYPE_DEFAULT
    private var startScale = 1f
    private var endScale = 1f
    private var duration = 0L

    @JvmField
    val onFadeOut = Signal<Event>()

    @JvmField
    val onFinish = Signal<Event>()

    init {
        addChild(txt)
    }

    fun setType(value: Int) {
        type = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setDuration(value: Long) {
        duration = value
    }

    fun play() {
        // Centres on the text's size: a text 100 wide at centerX 200 gets x = 150.
        x = centerX - txt.width / 2
        y = centerY - txt.height / 2
        txt.color = color
        txt.alpha = alpha
        host.addChild(this)
        val timer = Timer(duration, 1)
        timer.onTick.add {
            onFadeOut.dispatch(Event("fadeOut"))
            // It is removed between the two signals, so onFinish listeners find it already off the
            // host.
            host.removeChild(this)
            onFinish.dispatch(Event("finish"))
        }
        timer.start()
    }

    companion object {
        const val TYPE_DEFAULT = 0
    }
}
