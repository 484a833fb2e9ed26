package rs.lib.util;

/**
 * A weight and the code that produces the value picked with it.
 */
public class ProbabilityCode {
    public interface Code {
        Object run();
    }

    /**
     * A weight; nothing in this class bounds it.
     */
    public float probability;
    public Code code;

    public ProbabilityCode(float probability, Code code) {
        this.probability = probability;
        this.code = code;
    }
}
