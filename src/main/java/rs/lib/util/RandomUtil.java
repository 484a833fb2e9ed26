/*
 * Random helpers built on Math.random. They make uniform picks from arrays and lists, weighted
 * picks by cumulative subtraction, values interpolated inside ranges, and a bell-shaped value in
 * [0, 1). In the methods that take value, Float.NaN means a fresh random factor is drawn, while
 * any other value is used as the factor directly, which gives a repeatable result. The overloads
 * with an int mask and an unused Object replace the argument named by the mask bit with NaN. The
 * short wrappers at the end call those overloads that way.
 */
package rs.lib.util;

import java.util.List;

import app.log.Logger;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.FloatInterval;
import rs.lib.mp.IntInterval;
import rs.lib.mp.time.TimeUtil;

public final class RandomUtil {
   public static final RandomUtil INSTANCE;

   private RandomUtil() {
   }

   /**
    * A NaN sum is replaced by the total of all probabilities. A draw r in [0, sum) then has each
    * probability subtracted in turn, and the first entry that brings r to 0 or below has its code
    * run. For example, probabilities 0.2, 0.5 and 0.3 with r 0.6 go to 0.4 and then -0.1, which
    * picks the second entry.
    */
   public static final Object pickWeightedCode(List<? extends ProbabilityCode> codes, float sum) {
      Intrinsics.checkNotNullParameter(codes, "a");
      boolean sumMissing = Float.isNaN(sum);
      float total = 0.0F;
      if (sumMissing) {
         int count = codes.size();

         for(int i = 0; i < count; ++i) {
            total += codes.get(i).probability;
         }

         sum = total;
      }

      double random = Math.random();
      float remaining = (float)(random * sum);
      // The per-step log is used only in the exception message thrown below.
      String log = "";
      int size = codes.size();

      for(int i = 0; i < size; ++i) {
         ProbabilityCode probabilityCode = codes.get(i);
         remaining -= probabilityCode.probability;
         StringBuilder logBuilder = new StringBuilder();
         logBuilder.append(log);
         logBuilder.append(i);
         logBuilder.append(", probabilityCode=");
         logBuilder.append(probabilityCode);
         logBuilder.append(", r=");
         logBuilder.append(remaining);
         logBuilder.append("\n");
         log = logBuilder.toString();
         if (remaining <= 0) {
            Object result = probabilityCode.code.run();
            Intrinsics.checkNotNullExpressionValue(result, "probabilityCode.code.run()");
            return result;
         }
      }

      // Reached only when the subtractions never bring r to 0 or below, such as when the given sum
      // is larger than the real total. The log of steps is then thrown with the inputs.
      StringBuilder message = new StringBuilder();
      message.append("sum=");
      message.append(sum);
      message.append(", r=");
      message.append(remaining);
      message.append(", a.size()=");
      message.append(codes.size());
      message.append(", log...\n");
      message.append(log);
      throw new IllegalThreadStateException(message.toString());
   }

   /**
    * Mask bit 2 means the caller omitted sum, which is then replaced by Float.NaN.
    */
   public static Object pickWeightedCode(List codes, float sum, int mask, Object unused) {
      if ((mask & 2) != 0) {
         sum = Float.NaN;
      }

      return pickWeightedCode(codes, sum);
   }

   // Index of the interval of the given length (in minutes) within the day, scaled to [0, 1].
   public static final float getMinuteIntervalSeed(long timeMs, float interval) {
      // Takes the minute within the day, the index of the interval that contains it, and that
      // index divided by 1440. For example, interval 15 at minute 615 gives index 41 and a seed of
      // about 0.0285. A negative timeMs gives a negative remainder, and that triggers the warning.
      double minuteOfDay = (timeMs % TimeUtil.DAY_MS) / 60000.0;
      double intervalIndex = Math.floor(minuteOfDay / interval);
      float seed = (float)(intervalIndex / 1440);
      if (seed < 0.0F || seed > 1.0F) {
         StringBuilder message = new StringBuilder();
         message.append("getMinuteIntervalSeed(), unexpected seed value, seed = ");
         message.append(seed);
         Logger.warn(message.toString());
      }

      return seed;
   }

   public static final String pickRandomString(String[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      // Math.random is below 1, so the index lies in [0, length - 1]. An empty array still fails
      // on index 0.
      return array[INSTANCE.randomStringIndex(array)];
   }

   public static final <T> int randomArrayIndex(T[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      double random = Math.random();
      return (int)Math.floor(random * array.length);
   }

   public static final <T> T pickRandomElement(T[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      return array[randomArrayIndex(array)];
   }

   // Normally distributed value around 0.5 (polar method), redrawn until it lies in [0, 1).
   public static final double randomGaussian() {
      // Draws a point in the square [-1, 1] x [-1, 1] and retries when it lies at the origin or
      // outside the unit circle.
      double x = Math.random();
      x = x * 2 - 1;
      double y = Math.random();
      y = y * 2 - 1;
      double radiusSquared = y * y + x * x;
      if (radiusSquared != 0.0D && !(radiusSquared > 1)) {
         // Scaling x by sqrt(-2 ln s / s) gives a standard normal value. Dividing by 6 and adding
         // 0.5 centres it at 0.5 with deviation 1/6, and any result outside [0, 1) is drawn again.
         double factor = -2 * Math.log(radiusSquared) / radiusSquared;
         x *= Math.sqrt(factor);
         double result = x / 6 + 0.5D;
         return result >= 0 && result < 1?result:randomGaussian();
      } else {
         return randomGaussian();
      }
   }

   public static final int pickRandomInt(int[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      return array[INSTANCE.randomIntIndex(array)];
   }

   public static final <T> int randomListIndex(List<? extends T> list) {
      Intrinsics.checkNotNullParameter(list, "a");
      double random = Math.random();
      return (int)Math.floor(random * list.size());
   }

   public static final <T> T pickRandomListElement(List<? extends T> list) {
      Intrinsics.checkNotNullParameter(list, "a");
      return list.get(randomListIndex(list));
   }

   /**
    * Works like pickWeightedCode but returns an index. For example, weights {1, 3} with r 2.5 go
    * to 1.5 and then -1.5, which gives index 1. If rounding leaves r above 0 after the loop, the
    * last index is returned, so an empty array gives -1.
    */
   public static final int randomWeightedIndex(float[] weights, float sum) {
      Intrinsics.checkNotNullParameter(weights, "a");
      boolean sumMissing = Float.isNaN(sum);
      float total = sum;
      if(sumMissing) {
         total = 0.0F;
         int count = weights.length;

         for(int i = 0; i < count; ++i) {
            total += weights[i];
         }
      }

      double random = Math.random();
      float remaining = (float)(random * total);
      int length = weights.length;

      for(int i = 0; i < length; ++i) {
         remaining -= weights[i];
         if(remaining <= 0) {
            return i;
         }
      }

      return length - 1;
   }

   public static int randomWeightedIndex(float[] weights, float sum, int mask, Object unused) {
      if ((mask & 2) != 0) {
         sum = Float.NaN;
      }

      return randomWeightedIndex(weights, sum);
   }

   /**
    * A factor of 0 gives start and 1 gives end. For example, range 10..20 with factor 0.25 returns
    * 12.5.
    */
   public static final float randomInRange(FloatInterval range, float value) {
      Intrinsics.checkNotNullParameter(range, "range");
      float factor;
      if (Float.isNaN(value)) {
         factor = (float)Math.random();
      } else {
         factor = value;
      }

      float start = range.getStart();
      float end = range.getEnd();
      return start + factor * (end - start);
   }

   public static float randomInRange(FloatInterval range, float value, int mask, Object unused) {
      if ((mask & 2) != 0) {
         value = Float.NaN;
      }

      return randomInRange(range, value);
   }

   /**
    * Mask bit 4 selects the NaN default for value before delegating to randomLongValue on the
    * given instance.
    */
   public static long randomLong(RandomUtil util, long min, long max, float value, int mask, Object unused) {
      if ((mask & 4) != 0) {
         value = Float.NaN;
      }

      return util.randomLongValue(min, max, value);
   }

   public static final float interpolate(float from, float to, float value) {
      float factor;
      if (Float.isNaN(value)) {
         factor = (float)Math.random();
      } else {
         factor = value;
      }

      return from + factor * (to - from);
   }

   public static float interpolate(float from, float to, float value, int mask, Object unused) {
      if ((mask & 4) != 0) {
         value = Float.NaN;
      }

      return interpolate(from, to, value);
   }

   /**
    * Interpolating up to max + 1 and flooring makes max reachable. For example, 1..3 with factor
    * 0.99 gives 1 + 0.99 * 3 = 3.97, which floors to 3.
    */
   public static final int randomIntInRange(int min, int max, float value) {
      double result = interpolate((float)min, (float)max + 1, value);
      return (int)Math.floor(result);
   }

   public static final int randomIntInRange(IntInterval range) {
      Intrinsics.checkNotNullParameter(range, "range");
      // Mask bit 4 replaces the 0.0F with the Float.NaN default before interpolating.
      return (int)randomLong(INSTANCE, range.getStart(), range.getEnd(), 0.0F, 4, null);
   }

   public static int randomIntInRange(int min, int max, float value, int mask, Object unused) {
      if ((mask & 4) != 0) {
         value = Float.NaN;
      }

      return randomIntInRange(min, max, value);
   }

   public static final long randomLongInRange(FloatInterval range) {
      Intrinsics.checkNotNullParameter(range, "range");
      // Both bounds are truncated to long before the inclusive draw.
      return randomLong(INSTANCE, (long)range.getStart(), (long)range.getEnd(), 0.0F, 4, null);
   }

   public final int randomStringIndex(String[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      double random = Math.random();
      return (int)Math.floor(random * array.length);
   }

   public final int randomIntIndex(int[] array) {
      Intrinsics.checkNotNullParameter(array, "a");
      double random = Math.random();
      return (int)Math.floor(random * array.length);
   }

   // Picks a random non-null entry and replaces it with null in the list.
   public final String takeRandomString(List<String> list) {
      Intrinsics.checkNotNullParameter(list, "a");
      // Starting at a random index, the loop steps forward with wraparound until it finds a
      // non-null entry. The chosen slot is then set to null, so repeated calls draw without
      // replacement. If every entry is null, the result is null.
      int index = randomListIndex(list);
      String value = list.get(index);
      int size = list.size();

      for(int i = 0; i < size; ++i) {
         if(value == null) {
            index = (index + 1) % list.size();
            value = list.get(index);
         }
      }

      list.set(index, null);
      return value;
   }

   public final float randomFloat(float from, float to) {
      return interpolate(from, to, Float.NaN);
   }

   public final long randomLongValue(long min, long max, float value) {
      // Same inclusive mapping as randomIntInRange, but floored to a long.
      double result = interpolate((float)min, (float)max + 1, value);
      return (long)Math.floor(result);
   }

   /**
    * These wrappers pass a placeholder argument with the mask bit set, so the Float.NaN default
    * applies instead.
    */
   public static final int randomWeightedIndex(float[] weights) {
      return randomWeightedIndex(weights, 0.0F, 2, null);
   }

   public static final float randomInRange(FloatInterval range) {
      return randomInRange(range, 0.0F, 2, null);
   }

   public static final float randomBetween(float from, float to) {
      return interpolate(from, to, 0.0F, 4, null);
   }

   public static final int randomIntBetween(int min, int max) {
      return randomIntInRange(min, max, 0.0F, 4, null);
   }

   public static final Object pickWeighted(List<? extends ProbabilityCode> codes) {
      return pickWeightedCode(codes, 0.0F, 2, null);
   }

   static {
      INSTANCE = new RandomUtil();
   }
}
