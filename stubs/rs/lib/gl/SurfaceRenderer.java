// Stand-in for the renderer of a named GL scene on a GLSurfaceView (GL draws nothing here).
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import core.common.render.BaseRenderer;

public class SurfaceRenderer extends BaseRenderer {
    public SurfaceRenderer(GLSurfaceView view, String name) {
    }
}
