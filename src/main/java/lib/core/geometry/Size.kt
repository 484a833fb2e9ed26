/*
 * Holds a width and a height as floats; the Int constructor converts both.
 */
package lib.core.geometry

class Size(val width: Float, val height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
