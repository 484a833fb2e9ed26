/*
 * A focusable, horizontally laid-out control that shows the current location's city name with a
 * geo arrow and, in every app mode except 2, a search icon. It listens to UI events, its own
 * motion and location changes only while on stage, subscribing in doStageAdded and unsubscribing
 * in doStageRemoved. Each change runs update, which refreshes the text, icon visibility and
 * colors. Unfocused colors come from theme keys given through setColorKey and setAlphaKey, which
 * must be set before the first update. A tap or key action ends any highlight and dispatches
 * onAction, and setTargetY animates the vertical position.
 */
package app.ui.location.search

import android.view.KeyEvent
import app.res.assets.AtlasHolder
import app.ui.WeatherApp
import app.log.Logger
import rs.lib.animator.ObjectAnimator
import rs.lib.mp.event.Signal
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.RsControl
import rs.lib.gl.ui.RsFlowContainer
import rs.lib.gl.ui.layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localizer
import rs.lib.pixi.RsKeyEvent
import rs.lib.pixi.RsMotionEvent
import rs.lib.pixi.Sprite
import rs.lib.pixi.text.TextField

/**
 * createContent runs before init because it is the superclass constructor argument, so content
 * already holds the horizontal container during init.
 */
class LocationSearchField(private val app: WeatherApp) : RsControl(createContent()) {

    @JvmField
    var onAction = Signal<Event>()

    /**
     * NaN means no target has been set yet, so the first setTargetY jumps to it instead of only
     * animating.
     */
    private var targetY = Float.NaN

    /**
     * The animator drives this control's "y" property over 250 ms and is created on first use.
     */
    private val yAnimator: ObjectAnimator by lazy {
        val result = ObjectAnimator.ofFloat(this, "y")
        result.setDuration(250)
        result
    }

    private val arrow: Sprite

    val txt: TextField

    private var searchIcon: Sprite? = null

    private var colorKey: String? = null

    private var alphaKey: String? = null

    private var highlighted = false

    /**
     * The listener properties below are initialized after this block, so they are registered in
     * doStageAdded rather than here.
     */
    init {
        super.isInteractive = true
        setFocusable(true)

        val atlas = AtlasHolder.getInstance().atlas
        val uiManager = app.view.stage.uiManager
        val density = uiManager.density
        val layoutSpec = (content as RsFlowContainer).layout as HorizontalLayout

        // A density of 2 gives an 16 px gap and 32 px padding on each side.
        layoutSpec.setGap(8 * density)

        val margin = 16 * density
        layoutSpec.setPaddingLeft(margin)
        layoutSpec.setPaddingRight(margin)

        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        content.addChild(arrow)

        val fontStyle = checkNotNull(uiManager.fontManager).defaultFontStyle
        txt = TextField(fontStyle)
        txt.setText("?")
        txt.setMaxWidth(325 * density)
        invalidateAll()
        content.addChild(txt)

        if (app.mode != 2) {
            val icon = Sprite(atlas.getTexture("search"))
            searchIcon = icon
            content.addChild(icon)
        }
    }

    private val modelListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            update()
        }
    }

    private val focusListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateColor()
        }
    }

    private val motionListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as RsMotionEvent
            if (!isInteractive) {
                return
            }
            if (event.isDown()) {
                press()
            } else if (event.isMove()) {
                onTouchMove()
            } else if (event.isUp()) {
                release()
            }
        }
    }

    /**
     * Dispatches onAction on every call, after ending the highlight if it is on.
     */
    private fun action() {
        if (highlighted) {
            exitHighlight()
        }
        onAction.dispatch()
    }

    /**
     * When not highlighted, only a severe log is written.
     */
    private fun exitHighlight() {
        if (!highlighted) {
            Logger.severe("Not in highlight state")
            return
        }
        highlighted = false
        (defaultSkin as AlphaSkin).stopHighlight()
        update()
    }

    /**
     * After this field added `stage` property should definitely be not null
     */
    override fun doAfterChildrenAdded() {
        // update reads colors through the stage, so this throws IllegalStateException if the stage
        // is missing.
        if (stage == null) throw IllegalStateException("stage is null")
        update()
    }

    /**
     * A key action behaves like a tap and marks the event consumed.
     */
    override fun doKeyAction(e: RsKeyEvent) {
        action()
        e.consumed = true
    }

    override fun doKeyEvent(e: RsKeyEvent) {
        val keyEvent = e.keyEvent

        // Only the first press of DPAD_LEFT (repeatCount 0) fires the hub change and is consumed;
        // repeats and other keys pass through.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (keyEvent.repeatCount == 0) {
                    val hub = checkNotNull(checkNotNull(stage).uiManager.hub)
                    hub.fireChange()
                    e.consumed = true
                }
            }
        }
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            // Every focus change recolors the control, since focus switches between white and the
            // theme colors.
            super.isFocused = value
            updateColor()
        }

    /**
     * After this field added `stage` property should not be null
     */
    override fun doStageAdded() {
        super.doStageAdded()
        // checkNotNull throws if the stage is still null after super.doStageAdded.
        checkNotNull(stage).uiManager.events.add(focusListener)
        onMotion.add(motionListener)
        app.model.location.onChange.add(modelListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        checkNotNull(stage).uiManager.events.remove(focusListener)
        onMotion.remove(motionListener)
        app.model.location.onChange.remove(modelListener)
    }

    override var isInteractive: Boolean
        get() = super.isInteractive
        set(value) {
            super.isInteractive = value
            // Off stage only the flag is stored; doAfterChildrenAdded runs update later.
            if (stage == null) return
            update()
        }

    private fun press() {
        setPressed(true)
    }

    private fun release() {
        setPressed(false)
        if (!isHit()) return
        action()
    }

    fun enterHighlight() {
        highlighted = true
        (defaultSkin as AlphaSkin).startHighlight()
        update()
    }

    /**
     * For example, a first call with 100 sets y to 100 at once and starts an animation toward 100.
     * A later call with 200 cancels any running animation and restarts it toward 200. Repeating
     * the same value does nothing.
     */
    fun setTargetY(value: Float) {
        if (targetY == value) return
        if (targetY.isNaN()) {
            y = value
        }
        targetY = value
        yAnimator.setFloatValues(value)
        if (yAnimator.isRunning()) {
            yAnimator.cancel()
        }
        yAnimator.start()
    }

    private fun onTouchMove() {
        setPressed(isHit())
    }

    private fun update() {
        val model = app.model
        val location = model.location
        val name = location.cityInfo?.name ?: "?"
        // The search prompt appears only for a stub location while interactive. Otherwise the city
        // name is shown, or "?" when there is no city info.
        val text = if (location.isStubLocation() && isInteractive) {
            Localizer.get("Tap to search for a location")
        } else {
            name
        }
        txt.setText(text)
        arrow.setVisible(location.isGeoLocation())
        searchIcon?.setVisible(isInteractive)
        updateColor()
        content.invalidate()
        invalidateAll()
        apply()
    }

    private fun updateColor() {
        val uiManager = checkNotNull(stage).uiManager
        // A focused control is opaque white. Otherwise both keys must be non-null or checkNotNull
        // throws.
        val color = if (myIsFocused) 0xffffff else uiManager.readInt(checkNotNull(colorKey))
        val alpha = if (myIsFocused) 1f else uiManager.readFloat(checkNotNull(alphaKey))
        txt.setColor(color)
        txt.setAlpha(alpha)
        arrow.setColor(color)
        arrow.setAlpha(alpha)
        val icon = searchIcon
        if (icon != null) {
            icon.setColor(color)
            icon.setAlpha(alpha)
        }
    }

    /**
     * Changing a key does not recolor; the new key applies on the next updateColor.
     */
    fun setColorKey(value: String?) {
        if (colorKey == value) return
        colorKey = value
    }

    fun setAlphaKey(value: String?) {
        if (alphaKey == value) return
        alphaKey = value
    }

    companion object {
        private fun createContent(): RsFlowContainer {
            val layout = HorizontalLayout()
            layout.setVerticalAlign(2)
            return RsFlowContainer(layout)
        }
    }
}
