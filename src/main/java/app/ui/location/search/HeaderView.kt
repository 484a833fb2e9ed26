package app.ui.location.search

import rs.lib.gl.ui.RsControl
import rs.lib.mp.display.Container
import rs.lib.pixi.Sprite
import rs.lib.pixi.text.FontStyle
import rs.lib.pixi.text.TextField

/**
 * The header bar at the top of the HUD; its location button spans it.
 */
class HeaderView(private val fontStyle: FontStyle) : Container() {
    init {
        name = "header"
    }

    fun createTextField() = TextField(fontStyle)

    override fun apply() {
        // Every child, such as the location button, is stretched over the whole header.
        for (button in children) {
            button.width = width
            button.height = height
            button.apply()
        }
    }
}

/**
 * The header's location button: title and subtitle of the location, an arrow for a geolocation
 * and a search icon.
 */
class LocationButton(header: HeaderView) : RsControl(Container()) {
    var supportsRtl = false
    var paddingLeft = 0
    var geoIcon: Sprite? = null
    var searchIcon: Sprite? = null
    private val title = header.createTextField()
    private val subtitle = header.createTextField()
    private var label = ""

    init {
        content.addChild(title)
        content.addChild(subtitle)
        header.addChild(this)
    }

    fun setLabel(value: String) {
        label = value
        // The label fills only an empty title; a title already set is kept.
        if (title.text.isEmpty()) title.setText(value)
    }

    fun setTitle(value: String?) {
        // A null title falls back to the label.
        title.setText(value ?: label)
    }

    fun setSubtitle(value: String?) {
        subtitle.setText(value ?: "")
        // Hidden on null, so apply centres the title alone.
        subtitle.isVisible = value != null
    }

    /** Title and subtitle take the colour the geo icon was given. */
    fun updateColor() {
        // Without a geo icon, the title keeps its own colour.
        val color = geoIcon?.color ?: title.color
        title.color = color
        subtitle.color = color
    }

    /** The arrow, the title over the subtitle, and the search icon at the right end. */
    override fun apply() {
        var x = paddingLeft.toFloat()
        geoIcon?.let {
            // The arrow sits left of paddingLeft, inside the padding.
            it.x = x - it.width
            it.y = (height - it.height) / 2
        }
        val textHeight = title.height + if (subtitle.isVisible) subtitle.height else 0f
        title.x = x
        // Title and subtitle are centred vertically as one block.
        title.y = (height - textHeight) / 2
        subtitle.x = x
        subtitle.y = title.y + title.height
        searchIcon?.let {
            // The search icon is inset from the right edge by half the left padding, e.g. a
            // padding of 32 gives 16.
            it.x = width - it.width - paddingLeft / 2
            it.y = (height - it.height) / 2
        }
    }
}
