/*
 * An immutable error record whose three strings are set once by a constructor and only read
 * afterwards.
 */
package rs.lib.mp;

/**
 * An error value: an id such as "loadError", a message for the user and optional details.
 */
public class RsError {
    private final String id;
    private final String message;
    private final String details;

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        this.id = id;
        this.message = message;
        this.details = details;
    }

    /**
     * Copies all three fields of another error; a null argument throws NullPointerException.
     */
    public RsError(RsError error) {
        this(error.id, error.message, error.details);
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // Details are appended only when present, e.g. "id=loadError, message=Error" when details
        // is null.
        return "id=" + id + ", message=" + message + (details != null ? ", details=" + details : "");
    }
}
