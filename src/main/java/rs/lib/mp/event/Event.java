/*
 * A typed message with an optional payload and a target, all public and mutable; data defaults to
 * null.
 */
package rs.lib.mp.event;

public class Event {
    public static final String CHANGE = "change";
    public String type;
    public Object data;
    public Object target;

    public Event(String type) {
        this(type, null);
    }

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }
}
