package yo.lib.gl.stage.landscape;

/**
 * One change of a LandscapeInfo; all: the info is new or its stored state changed.
 */
public class LandscapeInfoDelta {
    /**
     * False when the info already existed and its stored state is unchanged.
     */
    public boolean all;
}
