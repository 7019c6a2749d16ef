/*
 * Filename filter that rejects any name beginning with either of two prefixes decoded once in the
 * static initializer. The directory argument is ignored, and the match is case-sensitive.
 */
package com.obs.desktopclient;

import java.io.File;
import java.io.FilenameFilter;

final class ExcludeFilter implements FilenameFilter {
   /**
    * Filled once by the static block; accept reads only its first two entries.
    */
   private static final String[] prefixes;

   public boolean accept(File directory, String name) {
      String[] values = prefixes;
      return !name.startsWith(values[0]) && !name.startsWith(values[1]);
   }

   static {
      // Decodes the string table.
      String[] decoded = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\b';
      int offset = -1;

      while(true) {
         // offset starts at -1, so the first pass reads from index 0; later passes step over the
         // length character read at the end of the previous pass.
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 111;
               break;
            case 1:
               mask = 64;
               break;
            case 2:
               mask = 109;
               break;
            case 3:
               mask = 61;
               break;
            case 4:
               mask = 121;
               break;
            case 5:
               mask = 3;
               break;
            default:
               mask = 74;
            }

            // The key for each position is the cycling mask XORed with 48; for index 0 that is 48
            // ^ 111 = 95.
            chars[index] = (char)(chars[index] ^ (48 ^ mask));
         }

         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         // Stops once the offset reaches the end of the encoded text; otherwise the character
         // there gives the next chunk's length.
         if (offset >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      prefixes = decoded;
   }
}
