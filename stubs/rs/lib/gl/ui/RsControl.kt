/*
 * Stand-in for the GL UI control: a container around its content that takes touches and keys,
 * with pressed, focused and interactive states; draws nothing.
 */
package rs.lib.gl.ui

import rs.lib.mp.display.Container
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.pixi.RsKeyEvent
import rs.lib.pixi.RsMotionEvent

open class RsControl(val content: Container) : Container() {
    @JvmField
    val onMotion = Signal<Event>()

    val defaultSkin = AlphaSkin(this)

    open var isInteractive = false

    protected var myIsFocused = false

    open var isFocused: Boolean
        get() = myIsFocused
        set(value) {
            myIsFocused = value
        }

    var isPressed = false
        private set

    private var focusable = false
    private var lastMotion: RsMotionEvent? = null

    init {
        addChild(content)
    }

    fun setFocusable(value: Boolean) {
        focusable = value
    }

    fun setPressed(value: Boolean) {
        isPressed = value
    }

    /** The last touch lies inside the control. */
    fun isHit(): Boolean {
        val e = lastMotion ?: return false
        val p = Point()
        p.x = e.x
        p.y = e.y
        globalToLocal(p, p)
        return p.x >= 0 && p.y >= 0 && p.x < width && p.y < height
    }

    /** A touch on the stage reaches the control here. */
    fun handleMotion(e: RsMotionEvent) {
        lastMotion = e
        onMotion.dispatch(e)
    }

    /** A key reaches the control here; an action key (enter, centre) becomes a key action. */
    fun handleKey(e: RsKeyEvent) {
        doKeyEvent(e)
        val code = e.keyEvent.keyCode
        if (!e.consumed && e.keyEvent.action == android.view.KeyEvent.ACTION_UP &&
            (code == android.view.KeyEvent.KEYCODE_ENTER || code == android.view.KeyEvent.KEYCODE_DPAD_CENTER)) {
            doKeyAction(e)
        }
    }

    fun invalidateAll() {
        invalidate()
        content.invalidate()
    }

    override fun apply() {
        content.apply()
        width = content.width
        height = content.height
    }

    override fun doStageAdded() {
        apply()
        doAfterChildrenAdded()
    }

    /** Called once the control and its children are on a stage. */
    protected open fun doAfterChildrenAdded() {
    }

    open fun doKeyAction(e: RsKeyEvent) {
    }

    open fun doKeyEvent(e: RsKeyEvent) {
    }

    override fun describe(): String =
        super.describe() + (if (isInteractive) " interactive" else "") + (if (isPressed) " pressed" else "") +
            (if (myIsFocused) " focused" else "") + (if (defaultSkin.isHighlighted) " highlighted" else "")
}
