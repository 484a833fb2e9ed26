/*
 * An EventDispatcher under another name, adding no behavior of its own.
 */
package rs.lib.mp.event;

public class Signal<T> extends EventDispatcher<T> {
}
