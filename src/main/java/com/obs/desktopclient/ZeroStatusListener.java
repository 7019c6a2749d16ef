/*
 * ListenerSource for a ConnectPanel: addListener does nothing, and addListenerAt calls submit on
 * the panel only for index 0. The appender is never used.
 */
package com.obs.desktopclient;

class ZeroStatusListener implements ListenerSource {
   final ConnectPanel owner;

   ZeroStatusListener(ConnectPanel owner) {
      this.owner = owner;
   }

   public void addListener(TextAppender appender) {
   }

   public void addListenerAt(int index, TextAppender appender) {
      if (index == 0) {
         this.owner.submit();
      }

   }
}
