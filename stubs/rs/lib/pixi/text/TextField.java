/*
 * Stand-in for the GL text field: keeps the text and sizes itself from the font size (an average
 * glyph is 0.55 em wide); draws nothing.
 */
package rs.lib.pixi.text;

import rs.lib.mp.display.DisplayObject;

public class TextField extends DisplayObject {
    private final FontStyle fontStyle;
    private String text = "";
    private float maxWidth = Float.NaN;

    public TextField(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        height = fontStyle.size * 1.2f;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        float w = this.text.length() * fontStyle.size * 0.55f;
        width = Float.isNaN(maxWidth) ? w : Math.min(w, maxWidth);
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        setText(text);
    }

    @Override
    public String describe() {
        return " \"" + text + "\"" + super.describe();
    }
}
