/*
 * Shows a dialog that wraps a ProxyPanel, built from the current proxy settings, with OK and
 * Cancel buttons. The two constructors, for a Frame owner and for a JDialog owner, both pass null
 * and true to BaseDialog and then build the same layout. Afterwards callers read isAccepted and
 * getSettings.
 */
package com.obs.desktopclient;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class OptionsDialog extends BaseDialog {
   ProxyPanel panel;
   /**
    * Starts false, and nothing in this class sets it, so isAccepted reports whatever other package
    * code stores here.
    */
   boolean accepted;
   private AccountStore localizer;

   public OptionsDialog(Frame owner, MessageBundle captions, AccountStore localizer, ProxySettings curSettings) {
      super(owner, null, captions, true);
      this.localizer = localizer;
      this.buildLayout(curSettings);
   }

   public OptionsDialog(JDialog owner, MessageBundle captions, AccountStore localizer, ProxySettings curSettings) {
      super(owner, null, captions, true);
      this.localizer = localizer;
      this.buildLayout(curSettings);
   }

   public boolean isAccepted() {
      return this.accepted;
   }

   public ProxySettings getSettings() {
      // Returns the panel's current values, not the curSettings passed in, so the user's edits are
      // included.
      return this.panel.getSettings();
   }

   /**
    * The message is shown first, then the proxy panel goes into the content pane and the button
    * row is added through addPanel with a caption.
    */
   private void buildLayout(ProxySettings curSettings) {
      this.showMessage(strings2[2]);
      this.panel = new ProxyPanel(curSettings, this.localizer);
      this.getContentPane().add(this.panel);
      JPanel buttons = new JPanel(new FlowLayout());
      JButton ok = new JButton(strings2[0]);
      ok.addActionListener(new OkListener(this));
      buttons.add(ok);
      JButton cancel = new JButton(strings2[3]);
      cancel.addActionListener(new CancelListener2(this));
      buttons.add(cancel);
      this.addPanel(buttons, strings2[1]);
      // pack runs before resizing is disabled, so the fixed size matches the laid-out components.
      this.pack();
      this.setResizable(false);
   }

   private static final String[] strings2;

   // Decodes the class's string table.
   static {
      // Same scheme as the other string table, filling four entries. The first run uses XOR
      // constant 63 (for k = 0 the key is 63 ^ 40 = 23), and the second run starts at length 19
      // with constant 8.
      int[] mask = {40, 3, 105, 59, 120, 101, 40};
      String[] decoded = new String[4];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = 4;
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ (63 ^ mask[k % 7]));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) < packedLength) {
            chunkLength = packed.charAt(offset);
         } else {
            break;
         }
      }

      packed = "";
      packedLength = "".length();
      chunkLength = 19;
      offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ (8 ^ mask[k % 7]));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) < packedLength) {
            chunkLength = packed.charAt(offset);
         } else {
            break;
         }
      }

      strings2 = decoded;
   }
}
