// Stand-in for the GL renderer base of the sky eraser's view (GL draws nothing here): reports the
// surface's creation and draws nothing.
package core.common.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    /** Dispatched on the GL thread when the surface is created. */
    public final EventDispatcher<AnimationEvent> onCreated = new EventDispatcher<>();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onCreated.dispatch(new AnimationEvent("created"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public void dispose() {
        onCreated.removeAll();
    }
}
