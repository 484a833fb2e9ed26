package rs.lib.mp.app;

import rs.lib.mp.event.EventDispatcher;

/**
 * Asks the app's views to refresh: update() tells the listeners of onUpdate (the screen that shows
 * the model).
 */
public final class AppUpdater {
    private static final AppUpdater instance = new AppUpdater();
    public final EventDispatcher<Object> onUpdate = new EventDispatcher<>();

    public static AppUpdater getInstance() {
        return instance;
    }

    public void update() {
        // Listeners get null: the event carries no data.
        onUpdate.dispatch(null);
    }
}
