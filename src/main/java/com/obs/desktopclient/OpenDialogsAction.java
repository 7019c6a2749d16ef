package com.obs.desktopclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

final class OpenDialogsAction implements ActionListener {
   final JFrame frame;
   final ItemCallback settings;
   final StringBuffer outputBuffer;
   final JTextField display;
   private static final String[] strings;

   OpenDialogsAction(JFrame frame, ItemCallback settings, StringBuffer outputBuffer, JTextField display) {
      this.frame = frame;
      this.settings = settings;
      this.outputBuffer = outputBuffer;
      this.display = display;
   }

   public void actionPerformed(ActionEvent event) {
      String[] values = strings;
      new PasswordPanel(values[3], this.frame, values[5], 12, this.settings, null, null, null, this.outputBuffer);
      new PasswordPanel(values[0], this.frame, values[1], 12, this.settings, null, null, null, this.outputBuffer);
      new PasswordPanel(values[2], this.frame, values[7], 12, null, null, null, null, this.outputBuffer);
      new PasswordPanel(values[6], this.frame, values[4], 12, null, null, null, null, this.outputBuffer);
      this.display.setText(this.outputBuffer.toString());
   }

   static {
      // Decodes the string table from two encoded segments.
      String[] decoded = new String[8];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0007';
      int offset = -1;

      while(true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 98;
               break;
            case 1:
               mask = 17;
               break;
            case 2:
               mask = 9;
               break;
            case 3:
               mask = 95;
               break;
            case 4:
               mask = 48;
               break;
            case 5:
               mask = 110;
               break;
            default:
               mask = 84;
            }

            chars[index] = (char)(chars[index] ^ (45 ^ mask));
         }

         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         if (offset >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0007';
      offset = -1;

      while(true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 98;
               break;
            case 1:
               mask = 17;
               break;
            case 2:
               mask = 9;
               break;
            case 3:
               mask = 95;
               break;
            case 4:
               mask = 48;
               break;
            case 5:
               mask = 110;
               break;
            default:
               mask = 84;
            }

            chars[index] = (char)(chars[index] ^ (125 ^ mask));
         }

         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         if (offset >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      strings = decoded;
   }
}
