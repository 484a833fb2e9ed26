package rs.lib.mp.event;

import java.util.ArrayList;

/**
 * A list of listeners called in the order they were added. A listener is kept once however often
 * it is added; a listener added with addOnce is removed before it is called.
 */
public class EventDispatcher<T> {
    private final ArrayList<EventListener<? super T>> listeners = new ArrayList<>();
    private final ArrayList<EventListener<? super T>> onceListeners = new ArrayList<>();

    public void add(EventListener<? super T> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void addOnce(EventListener<? super T> listener) {
        add(listener);
        if (!onceListeners.contains(listener)) onceListeners.add(listener);
    }

    public void once(EventListener<? super T> listener) {
        addOnce(listener);
    }

    public void remove(EventListener<? super T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeListener(EventListener<? super T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    public void removeAllListeners() {
        removeAll();
    }

    public boolean contains(EventListener<? super T> listener) {
        return listeners.contains(listener);
    }

    public void dispatch(T value) {
        for (EventListener<? super T> listener : new ArrayList<>(listeners)) {
            // a listener removed by an earlier one in this round is not called
            if (!listeners.contains(listener)) continue;
            if (onceListeners.remove(listener)) listeners.remove(listener);
            listener.onEvent(value);
        }
    }

    public void addListener(EventListener<? super T> listener) {
        add(listener);
    }

    public void listen(EventListener<? super T> listener) {
        add(listener);
    }

    public void dispatch() {
        dispatch(null);
    }

    public void fire(T value) {
        dispatch(value);
    }
}
