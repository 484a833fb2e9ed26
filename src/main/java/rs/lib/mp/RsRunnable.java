package rs.lib.mp;

/**
 * Work posted to a thread controller.
 */
public interface RsRunnable extends Runnable {
}
