/*
 * Exception that can carry a flagged marker alongside its message; only the boolean-and-message
 * constructor sets it, so every other constructor leaves getFlagged false.
 */
package com.obs.desktopclient;

public class FlaggedException extends Exception {
   private boolean flagged;

   public FlaggedException() {
   }

   public FlaggedException(String message) {
      super(message);
   }

   public FlaggedException(boolean flagged, String message) {
      super(message);
      this.flagged = flagged;
   }

   public FlaggedException(String message, Throwable cause) {
      super(message, cause);
   }

   public FlaggedException(Throwable cause) {
      super(cause);
   }

   public boolean getFlagged() {
      return this.flagged;
   }
}
