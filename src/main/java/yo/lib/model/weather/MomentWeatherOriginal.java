/*
 * Holds the source, error, availability, expiry and update time of the current weather; clear()
 * resets all five to empty.
 */
package yo.lib.model.weather;

import rs.lib.mp.RsError;

/**
 * What the current weather said when a moment shows substituted data.
 */
public class MomentWeatherOriginal implements Cloneable {
    public String source;
    public RsError error;
    public boolean have;
    public boolean expired;
    public long updateTime;

    public void clear() {
        source = null;
        error = null;
        have = false;
        expired = false;
        updateTime = 0;
    }

    @Override
    public MomentWeatherOriginal clone() {
        // Shallow copy sharing the error instance; because the class is Cloneable, the catch
        // cannot be reached.
        try {
            return (MomentWeatherOriginal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
