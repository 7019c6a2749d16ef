/*
 * Runnable that sets the owner's display foreground to black lightened by the cached spinner
 * value, using a fixed factor of about 0.7, and then writes the spinner's current integer into the
 * given text field.
 */
package com.obs.desktopclient;

import java.awt.Color;

import javax.swing.JTextField;

final class CountUpdater implements Runnable {

   final JTextField field;
   final PasswordPanel owner;
   
   CountUpdater(PasswordPanel owner, JTextField field) {
      this.owner = owner;
      this.field = field;
   }

   public void run() {
      owner.display.setForeground(ColorUtils.lighten(Color.black, SpinnerPanelFactory.getCachedValue(), 0.699999988079071D));
      this.field.setText(Integer.toString(SpinnerPanelFactory.getSpinnerValue()));
   }
}
