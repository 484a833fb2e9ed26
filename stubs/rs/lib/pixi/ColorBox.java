/* Stand-in for the GL coloured rectangle; draws nothing. */
package rs.lib.pixi;

import rs.lib.mp.display.DisplayObject;

public class ColorBox extends DisplayObject {
    private boolean interactive;

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public String describe() {
        return " color=#" + Integer.toHexString(getColor()) + (interactive ? " interactive" : "") + super.describe();
    }
}
