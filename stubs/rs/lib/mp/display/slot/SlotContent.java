/* Stand-in for the GL renderer's slot content type (no rendering here). */
package rs.lib.mp.display.slot;

public interface SlotContent {
}
