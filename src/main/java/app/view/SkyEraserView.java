package app.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import core.common.render.BaseRenderer;

import rs.lib.gl.SurfaceRenderer;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;

/**
 * A GLSurfaceView that drives a SurfaceRenderer continuously and re-announces the renderer's
 * creation as a "created" event on its own dispatcher.
 */
public class SkyEraserView extends GLSurfaceView {
    public BaseRenderer renderer;
    /**
     * Ignores the incoming event and dispatches a new "created" AnimationEvent to this view's
     * listeners.
     */
    private EventListener<AnimationEvent> listener = event -> {
        this.events.dispatch(new AnimationEvent("created"));
    };
    private boolean paused = false;
    public EventDispatcher<Object> events = new EventDispatcher<>();

    public SkyEraserView(Context context) {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer, so this call
        // must stay ahead of it.
        setEGLContextClientVersion(2);
        renderer = new SurfaceRenderer(this, "skyeraser");
        // Subscribed before setRenderer, so the listener is in place before the renderer is
        // installed.
        renderer.onCreated.add(listener);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void release() {
        renderer.onCreated.remove(listener);
        renderer.dispose();
        // After this the renderer field is null, so release must be called only once, and no
        // renderer access may follow it.
        renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }
        super.onResume();
    }
}
