package com.alvotec;

import com.obs.desktopclient.JarResourceLoader;
import java.util.BitSet;

public class TextUtil {
   private static Logger2 helper;
   public static final BitSet safeChars;
   public static final BitSet asciiSafeChars;

   private static final String separator;
   private static String cachedValue;
   private static final String[] strings;

   /**
    * Shortens entries of parts in place, last ones first, until their summed length is at most
    * limit; returns true only if some entry was cut, false for a null array.
    */
   public static boolean truncateToLimit(int limit, String[] parts) throws Exception {
      String token = JarResourceLoader.getName();

      try {
         // A negative limit is raised to 0 only when no name was loaded; with a name, both loops
         // exit at once and parts stays untouched.
         if(token == null && limit < 0) {
            limit = 0;
         }
      } catch (NumberFormatException e) {
         throw wrapException(e);
      }

      try {
         if(parts == null) {
            return false;
         }
      } catch (NumberFormatException e) {
         throw wrapException(e);
      }

      int total = 0;
      boolean flag = false;

      for(int i = 0; i < parts.length; ++i) {
         try {
            if(token != null) {
               break;
            }

            // Null entries add nothing to the total and are skipped when cutting.
            if(parts[i] == null) {
               continue;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         total += parts[i].length();
      }

      // Shorten parts from the last one backwards until the total length fits the limit
      for(int pos = parts.length - 1; pos > -1; --pos) {
         try {
            if(token != null) {
               return flag;
            }

            if(total <= limit) {
               return flag;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         String part;
         try {
            part = parts[pos];
            if(part == null) {
               continue;
            }

            part = parts[pos];
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         try {
            if(part.length() <= 0) {
               continue;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         // Cuts this part by the excess but not below empty: length 5, total 12, limit 8 gives 1.
         int newLen = parts[pos].length() - (total - limit);

         try {
            if(newLen < 0) {
               newLen = 0;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         total = total - parts[pos].length() - newLen;
         parts[pos] = parts[pos].substring(0, newLen);
         flag = true;
      }

      return flag;
   }

   public static void selfTest(String[] par) {
      String deformedString;
      try {
         byte[] bs = new byte[]{84, 10, 101, 127, 115, 0, 116};
         deformedString = new String(bs);
         System.out.println(strings[3] + deformedString.length() + ":" + deformedString);
         byte[] filteredBytes = filterBytes(deformedString.getBytes(strings[51]), safeChars);
         String s = new String(filteredBytes);
         System.out.println(strings[32] + s.length() + ":" + s);
      } catch (Exception ex) {
         helper.error2(strings[53], ex);
      }
   }

   public static void logMessage(String token) {
      // Only stores the value, which getToken returns.
      cachedValue = token;
   }

   public static String getToken() {
      return cachedValue;
   }

   private static Exception wrapException(Exception e) {
      // Returns e unchanged, so each catch rethrows the original exception.
      return e;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
