/* Stand-in for the GL renderer's container: a display object with children; draws nothing. */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.parent = this;
        child.setStage(getStage());
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.parent = null;
            child.setStage(null);
        }
    }

    @Override
    void setStage(Stage stage) {
        super.setStage(stage);
        for (DisplayObject child : new ArrayList<>(children)) {
            child.setStage(stage);
        }
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        super.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }

    /** The tree below this container, one object a line. */
    public String dump() {
        StringBuilder text = new StringBuilder();
        dump(this, "", text);
        return text.toString();
    }

    private static void dump(DisplayObject d, String indent, StringBuilder text) {
        text.append(indent).append(d.getClass().getSimpleName()).append(d.describe()).append("\n");
        if (d instanceof Container) {
            for (DisplayObject child : ((Container) d).children) dump(child, indent + "  ", text);
        }
    }
}
