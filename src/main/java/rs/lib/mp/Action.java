/*
 * An abstract unit of work whose run() a subclass supplies, as DelayedAction posts it.
 */
package rs.lib.mp;

public abstract class Action {
    public abstract void run();
}
