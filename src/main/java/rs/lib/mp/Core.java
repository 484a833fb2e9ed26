package rs.lib.mp;

import rs.lib.mp.thread.ThreadManager;

/**
 * Library start-up; init() may be called any number of times.
 */
public final class Core {
    private static final Core instance = new Core();
    private boolean initialized;

    public static Core getInstance() {
        return instance;
    }

    public void init() {
        // Later calls do nothing; only the first asks ThreadManager for the main controller.
        if (initialized) return;
        initialized = true;
        ThreadManager.getMainController();
    }
}
