package rs.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.d0.l_2;
import kotlin.x.d.c0;
import kotlin.x.d.o_2;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.collections.OrderedMap;
import rs.lib.mp.thread.ThreadManager;

public final class Assertions {
   public static final Assertions INSTANCE;

   private Assertions() {
   }

   /**
    * Throws only when DebugFlags.debug is set; otherwise mismatches pass silently.
    */
   public static final void assertEquals(int expected, int actual) {
      if (expected != actual) {
         if (DebugFlags.debug) {
            c0 stringCompanion = c0.a;
            String message = String.format("Excepted %d but was %d", Arrays.copyOf(new Object[]{expected, actual}, 2));
            o_2.c(message, "java.lang.String.format(format, *args)");
            throw new RuntimeException(message);
         }
      }

   }

   /**
    * Controlled by DebugFlags.strict, not debug.
    */
   public static final void failIf(boolean condition, String message) {
      if (condition) {
         if (DebugFlags.strict) {
            throw new RuntimeException(message);
         }
      }

   }

   public static final void drainWorkerQueue() {
      ThreadManager.Companion.getMainController().checkThread();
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
    * Throws when called on the main controller's thread.
    */
   public static final void assertNotWorkerThread() {
      if(ThreadManager.Companion.getMainController().isCurrentThread()) {
         throw new RuntimeException("Not worker thread");
      }
   }

   public static final boolean containsString(String[] array, String value) {
      o_2.d(array, "array");
      o_2.d(value, "value");
      boolean empty = array.length == 0;
      boolean found = true;
      if(empty ? true : false) {
         return false;
      } else {
         int length = array.length;

         for(int i = 0; i < length; ++i) {
            if(o_2.b(array[i], value)) {
               return found;
            }
         }

         found = false;
         return found;
      }
   }

   public static final OrderedMap<Object, Object> copyMap(OrderedMap<Object, Object> params) {
      o_2.d(params, "params");
      OrderedMap<Object, Object> copy = new OrderedMap<>();
      int size = params.size();

      for(int i = 0; i < size; ++i) {
         Object key = params.getKeys().get(i);
         copy.put(key, params.get(key));
      }

      return copy;
   }

   public static final boolean equalsNullSafe(Object first, Object second) {
      boolean equal = false;
      if(first == null) {
         // Two nulls count as equal, and null never equals a non-null value.
         if(first == second) {
            equal = true;
         }

         return equal;
      } else if(second == null) {
         return false;
      } else {
         return o_2.b(first, second);
      }
   }

   /**
    * Recursively appends each cause's trace after a ", cause..." line while withCause is true.
    * l_2.e trims the literal's indentation.
    */
   public static final String stackTraceToString(Throwable error, boolean withCause) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      if(error == null) {
         o_2.i();
      }

      error.printStackTrace(printWriter);
      String trace = stringWriter.toString();
      o_2.c(trace, "sw.toString()");
      if(!withCause || error.getCause() == null) {
         return trace;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(trace);
         builder.append(l_2.e("\n                    , cause...\n                    " + stackTraceToString(error.getCause(), withCause) + "\n                    "));
         return builder.toString();
      }
   }

   /**
    * Mask bit 1 defaults error to a new Exception, which gives the caller's own stack, and bit 2
    * defaults withCause to false.
    */
   public static String stackTraceToString(Throwable error, boolean withCause, int mask, Object unused) {
      if((mask & 1) != 0) {
         error = new Exception();
      }

      if((mask & 2) != 0) {
         withCause = false;
      }

      return stackTraceToString(error, withCause);
   }

   public static final int nextPowerOfTwo(int value) {
      if(value <= 0) {
         return 1;
      } else {
         // Gives the largest power of two not above value. For example, 5 gives 4, 8 gives 8, and
         // anything 0 or below gives 1.
         return (int)Math.pow(2.0D, Math.floor(Math.log((double)value) / Math.log(2.0D)));
      }
   }

   public static final String readStreamToString(InputStream inputStream) {
      o_2.d(inputStream, "inputStream");

      try {
         // Sizes the buffer by available() and reads once, decoding with the d_2.a charset. An
         // IOException returns null.
         byte[] bytes = new byte[inputStream.available()];
         inputStream.read(bytes);
         Charset charset = kotlin.d0.d_2.a;
         return new String(bytes, charset);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Null or unparsable text yields l_2.b.a() instead of throwing.
    */
   public static final float parseFloatSafe(String text) {
      float result;
      if(text == null) {
         result = kotlin.x.d.l_2.b.a();
      } else {
         try {
            result = Float.parseFloat(text);
         } catch (NumberFormatException e) {
            result = kotlin.x.d.l_2.b.a();
         }
      }

      return result;
   }

   /**
    * Null, empty and non-numeric text all return 0, the same as an input of "0".
    */
   public static final int parseIntSafe(String text) {
      if(text != null) {
         if(!o_2.b("", text)) {
            try {
               int result = Integer.parseInt(text);
               return result;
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
      if(DebugFlags.debug) {
         throw new RuntimeException(error);
      }
   }

   public static final int compareFloats(float first, float second) {
      // If either value is NaN, both comparisons are false, so 0 is returned.
      return first < second?-1:(first > second?1:0);
   }

   public static final String stackTraceToString(Throwable error) {
      return stackTraceToString(error, false, 2, null);
   }

   static {
      Assertions assertions = new Assertions();
      INSTANCE = assertions;
   }
}
