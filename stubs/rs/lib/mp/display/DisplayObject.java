/*
 * Stand-in for the GL renderer's display object: keeps the display tree and its properties
 * (position, size, alpha, colour, visibility) and draws nothing.
 */
package rs.lib.mp.display;

import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

public class DisplayObject {
    public String name;
    protected Container parent;
    private Stage stage;
    private float x;
    private float y;
    protected float width;
    protected float height;
    private float alpha = 1f;
    private int color = 0xffffff;
    private boolean visible = true;
    private boolean disposed;

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Container getParent() { return parent; }
    public Stage getStage() { return stage; }
    public boolean isDisposed() { return disposed; }

    public ThreadController getThreadController() {
        return ThreadManager.getMainController();
    }

    public void localToGlobal(Point local, Point global) {
        float gx = local.x, gy = local.y;
        for (DisplayObject d = this; d != null; d = d.parent) {
            gx += d.x;
            gy += d.y;
        }
        global.x = gx;
        global.y = gy;
    }

    public void globalToLocal(Point global, Point local) {
        Point origin = new Point();
        localToGlobal(origin, origin);
        local.x = global.x - origin.x;
        local.y = global.y - origin.y;
    }

    public void invalidate() {
    }

    public void apply() {
    }

    void setStage(Stage stage) {
        if (this.stage == stage) return;
        if (this.stage != null) doStageRemoved();
        this.stage = stage;
        if (stage != null) doStageAdded();
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void dispose() {
        if (disposed) return;
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }

    /** What the tree dump shows for this object after its class name. */
    public String describe() {
        return (name != null ? " name=" + name : "") + " x=" + x + " y=" + y + " w=" + width + " h=" + height
                + " alpha=" + alpha + (visible ? "" : " hidden");
    }
}
