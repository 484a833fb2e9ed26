/*
 * Plain JUnit checks of utility helpers: an MD5 digest in lower-case hex, a random pick by weight,
 * a seed taken from the time-of-day slot, and the random-range helpers with a fixed fraction or
 * with random input.
 */
package rs.lib.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rs.lib.mp.FloatInterval;

public class UtilTest {
    @Test
    public void md5Hex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.INSTANCE.md5Hex("abc"));
    }

    @Test
    public void pickWeightedCodePicksByWeight() {
        List<ProbabilityCode> onlyB = Arrays.asList(new ProbabilityCode(0, () -> "a"), new ProbabilityCode(1, () -> "b"));
        List<ProbabilityCode> onlyA = Arrays.asList(new ProbabilityCode(1, () -> "a"), new ProbabilityCode(0, () -> "b"));
        for (int i = 0; i < 50; i++) {
            // An entry of weight 0 must never be picked, so 50 rounds with each list make a lucky
            // pass unlikely; NaN is passed as the second argument unchanged.
            assertEquals("b", RandomUtil.pickWeightedCode(onlyB, Float.NaN));
            assertEquals("a", RandomUtil.pickWeightedCode(onlyA, Float.NaN));
        }
    }

    @Test
    public void minuteIntervalSeedIsTheSlotOfTheDay() {
        // Worked example: 90 × 60000 + 20000 = 5,420,000 ms past midnight of day 19700; 90 minutes
        // / 30 = slot 3, and the expected seed is 3 / 1440.
        long time = 19700L * 86400000L + 90 * 60000L + 20000L; // 01:30:20 GMT, slot 3 of 30 minutes
        assertEquals(3f / 1440, RandomUtil.getMinuteIntervalSeed(time, 30), 1e-9f);
    }

    @Test
    public void rangeFunctionsStayInRange() {
        // 10 + 0.25 × (20 − 10) = 12.5, so the fraction maps linearly onto the interval.
        assertEquals(12.5f, RandomUtil.randomInRange(new FloatInterval(10, 20), 0.25f), 0f);
        // A fraction just under 1 must give the top value, 3, so the upper bound is inclusive.
        assertEquals(3, RandomUtil.randomIntInRange(1, 3, 0.999f));
        for (int i = 0; i < 200; i++) {
            int n = RandomUtil.randomIntBetween(1, 3);
            // Both bounds are inclusive: 200 draws must stay within 1..3 and within 10..20.
            assertTrue(n >= 1 && n <= 3);
            float f = RandomUtil.randomInRange(new FloatInterval(10, 20));
            assertTrue(f >= 10 && f <= 20);
        }
    }
}
