/*
 * Mutable holder for a transfer's start time, poll interval and TransferSource, with a fixed type
 * name. The static block decodes two strings. The first becomes the public NAME constant, and the
 * second is what getTypeName returns for every instance.
 */
package com.obs.desktopclient;

public class TransferInfo implements ErrorSource {
   private long startTime;
   /**
    * Defaults to 100; only the three-argument constructor or setPollInterval changes it.
    */
   private long pollInterval = 100L;
   private TransferSource source;
   private static final String[] strings;
   public static final String NAME;

   static {
      // Decodes the string table.
      String[] decoded = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\b';
      int offset = -1;

      while(true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 102;
               break;
            case 1:
               mask = 116;
               break;
            case 2:
               mask = 6;
               break;
            case 3:
               mask = 7;
               break;
            case 4:
               mask = 6;
               break;
            case 5:
               mask = 63;
               break;
            default:
               mask = 55;
            }

            // The XOR key for each position is the cycling mask combined with 91, and positions 0
            // and 7 share a mask.
            chars[index] = (char)(chars[index] ^ (91 ^ mask));
         }

         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         if (offset >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      strings = decoded;
      // Must follow the assignment above, since NAME reads from strings.
      NAME = strings[0];
   }

   /**
    * Leaves startTime at 0, pollInterval at 100 and source null.
    */
   public TransferInfo() {
   }

   /**
    * pollInterval keeps its default of 100.
    */
   public TransferInfo(long startTime, TransferSource source) {
      this.startTime = startTime;
      this.source = source;
   }

   public TransferInfo(long startTime, long pollInterval, TransferSource source) {
      this.startTime = startTime;
      this.pollInterval = pollInterval;
      this.source = source;
   }

   /**
    * Returns the same decoded entry for every instance, whatever the field values.
    */
   public String getTypeName() {
      return strings[1];
   }

   public long getStartTime() {
      return this.startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getPollInterval() {
      return this.pollInterval;
   }

   public void setPollInterval(long pollInterval) {
      this.pollInterval = pollInterval;
   }

   public TransferSource getSource() {
      return this.source;
   }

   public void setSource(TransferSource source) {
      this.source = source;
   }
}
