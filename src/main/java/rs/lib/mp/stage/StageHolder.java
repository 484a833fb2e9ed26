/*
 * Holds one Stage, rejecting null with a NullPointerException, and exposes it only to subclasses
 * and the package; dispose does nothing.
 */
package rs.lib.mp.stage;

import rs.lib.mp.display.Stage;

public class StageHolder {
    private final Stage stage;
    public StageHolder (Stage myStage) {
        if (myStage == null) throw new NullPointerException("Parameter myStage cannot be null");
        stage = myStage;
    }

    public void dispose () {

    }

    protected final Stage getStage() {
        return stage;
    }
}
