/*
 * Hashes strings to lower-case MD5 hex with the JDK MessageDigest, reached through INSTANCE. Any
 * exception, including the checked one that MessageDigest.getInstance declares, is passed to
 * rethrow and leaves unchanged. This lets md5Hex be called without catching checked exceptions.
 */
package rs.lib.util;

import java.security.MessageDigest;

import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.Intrinsics;

public final class Md5Util {
   public static final Md5Util INSTANCE;

   private Md5Util() {
   }

   /**
    * Returns the lower-case hex MD5 of the string's bytes in UTF-8. The result is
    * always 32 characters, two per digest byte.
    */
   public final String md5Hex(String s) {
      try {
         Intrinsics.checkNotNullParameter(s, "s");
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
         digest.update(bytes);
         byte[] hash = digest.digest();
         StringBuilder hexString = new StringBuilder();
         int length = hash.length;

         for(int i = 0; i < length; ++i) {
            // Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff" rather than a
            // sign-extended value. The loop then pads single digits, so 10 becomes "0a".
            String hex = Integer.toHexString(hash[i] & 255);

            while (hex.length() < 2) {
               StringBuilder padded = new StringBuilder();
               padded.append("0");
               padded.append(hex);
               hex = padded.toString();
            }

            hexString.append(hex);
         }

         return hexString.toString();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable unchanged without declaring checked exceptions.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      INSTANCE = new Md5Util();
   }
}
