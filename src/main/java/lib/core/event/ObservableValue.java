package lib.core.event;

import java.util.Objects;

import rs.lib.mp.event.EventDispatcher;

/**
 * A value whose listeners hear each change of it (with the new value).
 */
public class ObservableValue<T> extends EventDispatcher<T> {
    private T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // Equal values, nulls included, are not dispatched, so setting the same value twice
        // notifies once.
        if (Objects.equals(this.value, value)) return;
        this.value = value;
        dispatch(value);
    }
}
