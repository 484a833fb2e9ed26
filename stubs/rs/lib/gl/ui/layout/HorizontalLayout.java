/* Stand-in for the GL row layout: places children left to right, aligned vertically. */
package rs.lib.gl.ui.layout;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

public class HorizontalLayout {
    private int verticalAlign;
    private float gap;
    private float paddingLeft;
    private float paddingRight;

    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    /** Lays out the visible children and sizes the container around them. */
    public void apply(Container container) {
        float x = paddingLeft;
        float height = 0;
        for (DisplayObject child : container.getChildren()) {
            if (child.isVisible()) height = Math.max(height, child.getHeight());
        }
        for (DisplayObject child : container.getChildren()) {
            if (!child.isVisible()) continue;
            child.setX(x);
            // 0 top, 1 bottom, 2 middle
            float free = height - child.getHeight();
            child.setY(verticalAlign == 0 ? 0 : verticalAlign == 1 ? free : free / 2);
            x += child.getWidth() + gap;
        }
        container.setWidth(x - (x > paddingLeft ? gap : 0) + paddingRight);
        container.setHeight(height);
    }
}
