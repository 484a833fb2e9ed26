/* Stand-in for the GL font manager: one default font style. */
package rs.lib.pixi.text;

public class FontManager {
    public final FontStyle defaultFontStyle;

    public FontManager(FontStyle defaultFontStyle) {
        this.defaultFontStyle = defaultFontStyle;
    }
}
