package yo.lib.model.location;

/**
 * What changed about a location: all of it, or only its landscape.
 */
public class LocationInfoDelta {
    /**
     * Location.select() sets this. Listeners read both flags from the DeltaEvent.
     */
    public boolean all;
    public boolean landscape;
}
