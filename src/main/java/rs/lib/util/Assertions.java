/*
 * Static debugging helpers plus small utilities. The assertion methods throw RuntimeException only
 * while DebugFlags.debug is set (DebugFlags.strict for failIf) and otherwise return quietly.
 * Thread checks go through ThreadManager's main controller. The remaining helpers cover array
 * search, map copying, null-aware equality, stack-trace text, stream reading, and parsing with
 * fallback values. Each four-argument overload takes a bitmask that names which arguments to
 * replace with defaults before delegating.
 */
package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.collections.OrderedMap;
import rs.lib.mp.thread.ThreadManager;

public final class Assertions {
   public static final Assertions INSTANCE;

   private Assertions() {
   }

   /**
    * Throws only when DebugFlags.debug is set and the two values differ.
    */
   public static final void assertEquals(int expected, int actual) {
      if (expected != actual) {
         if (DebugFlags.debug) {
            String message = String.format("Excepted %d but was %d", expected, actual);
            throw new RuntimeException(message);
         }
      }

   }

   /**
    * Gated on DebugFlags.strict rather than DebugFlags.debug.
    */
   public static final void failIf(boolean condition, String message) {
      if (condition) {
         if (DebugFlags.strict) {
            throw new RuntimeException(message);
         }
      }

   }

   public static final void checkMainThread() {
      ThreadManager.getMainController().checkThread();
   }

   public static final void assertMainThread() {
      checkMainThread();
   }

   public static final void assertNotNull(Object value, String message) {
      if(value == null) {
         if(DebugFlags.debug) {
            throw new RuntimeException(message);
         }
      }

   }

   public static final void assertNull(Object value, String message) {
      if(value != null) {
         if(DebugFlags.debug) {
            throw new RuntimeException(message);
         }
      }

   }

   public static final void assertTrue(boolean condition, String message) {
      if(!condition) {
         if(DebugFlags.debug) {
            throw new RuntimeException(message);
         }
      }

   }

   /**
    * Unlike the flag-gated checks, this throws whenever it is called on the main thread.
    */
   public static final void assertNotWorkerThread() {
      if(ThreadManager.getMainController().isCurrentThread()) {
         throw new RuntimeException("Not worker thread");
      }
   }

   /**
    * Returns true on the first element equal to value, and false for an empty array or when
    * nothing matches.
    */
   public static final boolean containsString(String[] array, String value) {
      Intrinsics.checkNotNullParameter(array, "array");
      Intrinsics.checkNotNullParameter(value, "value");
      boolean empty = array.length == 0;
      boolean found = true;
      if(empty) {
         return false;
      } else {
         int length = array.length;

         for(int i = 0; i < length; ++i) {
            if(Intrinsics.areEqual(array[i], value)) {
               return found;
            }
         }

         found = false;
         return found;
      }
   }

   public static final OrderedMap<Object, Object> copyMap(OrderedMap<Object, Object> params) {
      Intrinsics.checkNotNullParameter(params, "params");
      OrderedMap<Object, Object> copy = new OrderedMap<>();
      int size = params.size();

      // Walks the source's key list by index and puts each key with its value, so the copy follows
      // the source's key order.
      for(int i = 0; i < size; ++i) {
         Object key = params.getKeys().get(i);
         copy.put(key, params.get(key));
      }

      return copy;
   }

   /**
    * Two nulls count as equal and one null as unequal. Otherwise the comparison is left to
    * Intrinsics.areEqual.
    */
   public static final boolean equalsNullSafe(Object first, Object second) {
      boolean equal = false;
      if(first == null) {
         if(first == second) {
            equal = true;
         }

         return equal;
      } else if(second == null) {
         return false;
      } else {
         return Intrinsics.areEqual(first, second);
      }
   }

   /**
    * Recursively appends each cause's trace after a ", cause..." line while withCause is true.
    * trimIndent trims the literal's indentation.
    */
   public static final String stackTraceToString(Throwable error, boolean withCause) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      if(error == null) {
         // A null error raises a NullPointerException here, before anything is printed.
         Intrinsics.throwNpe();
      }

      error.printStackTrace(printWriter);
      String trace = stringWriter.toString();
      // The recursion ends at the first throwable with no cause, or at once when withCause is
      // false.
      if(!withCause || error.getCause() == null) {
         return trace;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(trace);
         builder.append(StringsKt.trimIndent("\n                    , cause...\n                    " + stackTraceToString(error.getCause(), withCause) + "\n                    "));
         return builder.toString();
      }
   }

   public static String stackTraceToString(Throwable error, boolean withCause, int mask, Object unused) {
      // Bit 1 replaces the error with a new Exception, whose trace shows this call site. Bit 2
      // forces withCause to false.
      if((mask & 1) != 0) {
         error = new Exception();
      }

      if((mask & 2) != 0) {
         withCause = false;
      }

      return stackTraceToString(error, withCause);
   }

   /**
    * Returns 2 raised to floor(log2 value), which is the largest power of two not above value. For
    * example, 5 gives 4 and 12 gives 8. Zero and negatives give 1.
    */
   public static final int nextPowerOfTwo(int value) {
      if(value <= 0) {
         return 1;
      } else {
         return (int)Math.pow(2.0D, Math.floor(Math.log(value) / Math.log(2.0D)));
      }
   }

   public static final String readStreamToString(InputStream inputStream) {
      Intrinsics.checkNotNullParameter(inputStream, "inputStream");

      try {
         // Reads to the end of the stream and decodes it as UTF-8. An IOException returns null.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         // read returns -1 at the end of the stream, and each chunk of up to 8192 bytes is copied
         // before the next read.
         for (int n; (n = inputStream.read(buffer)) != -1; ) out.write(buffer, 0, n);
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Null or unparsable text yields Float.NaN instead of throwing.
    */
   public static final float parseFloatSafe(String text) {
      float result;
      if(text == null) {
         result = Float.NaN;
      } else {
         try {
            result = Float.parseFloat(text);
         } catch (NumberFormatException e) {
            result = Float.NaN;
         }
      }

      return result;
   }

   /**
    * Null, empty and unparsable text all give 0, the same as a parsed "0".
    */
   public static final int parseIntSafe(String text) {
      if(text != null) {
         if(!Intrinsics.areEqual("", text)) {
            try {
               return Integer.parseInt(text);
            } catch (NumberFormatException e) {
               return 0;
            }
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   public final void throwIfDebug(Exception error) {
      // Wraps the given exception in a RuntimeException, but only while DebugFlags.debug is set.
      if(DebugFlags.debug) {
         throw new RuntimeException(error);
      }
   }

   public static final int compareFloats(float first, float second) {
      // If either value is NaN, both comparisons are false and the result is 0.
      return first < second?-1:(first > second?1:0);
   }

   public static final String stackTraceToString(Throwable error) {
      // Mask 2 keeps the given error and disables cause chaining.
      return stackTraceToString(error, false, 2, null);
   }

   static {
      INSTANCE = new Assertions();
   }
}
