/*
 * Transparent Swing panel that wraps a button-and-label row built by PasswordPanel.createRow and
 * clears text held in a caller-supplied StringBuffer. The constructor uses a supplied button as
 * is. Otherwise it takes the text from the MessageBundle or, without a bundle, from the decoded
 * string table by comparing mode. Baseline, focus, click, enable and active-button calls go to
 * mainButton while altComponent is null, and to altComponent or actionButton otherwise.
 * obtainHandler returns the set ConnectionConfig or a NoOpListener, and every catch passes the
 * same IllegalStateException back out through rethrow.
 */
package com.obs.desktopclient;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusIndicator extends JPanel {
   /**
    * Null until setPanelHandler is called. obtainHandler substitutes a NoOpListener then, but
    * getPanelHandler returns the raw value, null included.
    */
   private ConnectionConfig panelHandler = null;
   private JButton actionButton = null;
   final CustomPasswordField altComponent;
   private final JLabel label;
   private final JButton mainButton;
   /**
    * Refers to the caller's StringBuffer itself, so clearText and restoreText change text the
    * caller also sees.
    */
   final StringBuffer textBuffer;
   final StringBuffer savedText;
   private boolean textCleared = true;
   /**
    * Kept apart from the Swing enabled state: setEnabled does not touch it, and getEnabledFlag
    * does not reflect setEnabled.
    */
   private boolean enabledFlag = true;
   private static final String[] strings;

   static {
      // Decodes the string table from two encoded segments.
      String[] decoded = new String[7];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // Length of the first chunk; later chunk lengths are read from the character that follows
      // each chunk.
      char chunkLength = '\u0016';
      int offset = -1;

      while(true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 5;
               break;
            case 1:
               mask = 69;
               break;
            case 2:
               mask = 110;
               break;
            case 3:
               mask = 106;
               break;
            case 4:
               mask = 82;
               break;
            case 5:
               mask = 70;
               break;
            default:
               mask = 33;
            }

            // Each character is XORed with the position mask, which repeats every seven
            // characters, combined with this segment's constant, so index 7 uses the same mask as
            // index 0.
            chars[index] = (char)(chars[index] ^ (17 ^ mask));
         }

         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         if (offset >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      // Second segment: count is not reset, so its strings land in decoded after the first
      // segment's entries.
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0011';
      offset = -1;

      while(true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 5;
               break;
            case 1:
               mask = 69;
               break;
            case 2:
               mask = 110;
               break;
            case 3:
               mask = 106;
               break;
            case 4:
               mask = 82;
               break;
            case 5:
               mask = 70;
               break;
            default:
               mask = 33;
            }

            chars[index] = (char)(chars[index] ^ (89 ^ mask));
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

   public StatusIndicator(Window window, String mode, JLabel label, int size, String value, MessageBundle bundle, DataChannel channel, StringBuffer buffer) {
      // Delegates with a null button, so the constructor below builds its own main button.
      this(window, mode, (JButton)null, label, size, value, bundle, channel, buffer);
   }

   public StatusIndicator(Window window, String mode, JButton button, JLabel label, int size, String value, MessageBundle bundle, DataChannel channel, StringBuffer buffer) {
      this.setOpaque(false);
      // Alignment 3 is FlowLayout.LEADING, and zero gaps keep the row flush with the panel edges.
      this.setLayout(new FlowLayout(3, 0, 0));
      this.label = label;
      this.textBuffer = buffer;
      this.altComponent = null;
      this.savedText = null;
      IndicatorCallback callback = new IndicatorCallback(this);
      // Without a supplied button, mode must be non-null, because the text branch or the icon
      // branch calls mode.equals. With no bundle, a mode equal to strings[2] gives text
      // strings[6], and any other mode gives strings[5].
      if (button == null) {
         String buttonText;
         if (bundle != null) {
            try {
               buttonText = bundle.getString(strings[4], (Map)null);
            } catch (IllegalStateException e) {
               throw rethrow(e);
            }
         } else {
            try {
               if (mode.equals(strings[2])) {
                  buttonText = strings[6];
               } else {
                  buttonText = strings[5];
               }
            } catch (IllegalStateException e) {
               throw rethrow(e);
            }
         }

         // The icon stays null without a bundle, so the button then shows text only.
         ImageIcon icon = null;
         if (bundle != null) {
            try {
               if (mode.equals(strings[3])) {
                  icon = new ImageIcon(bundle.loadImage(strings[1]));
               } else {
                  icon = new ImageIcon(bundle.loadImage(strings[0]));
               }
            } catch (IllegalStateException e) {
               throw rethrow(e);
            }
         }

         this.mainButton = new JButton(buttonText, icon);
      } else {
         // A supplied button is used unchanged; no text or icon is set on it here.
         this.mainButton = button;
      }

      // With setOpaque(false) on both the row and the panel, the container's background shows
      // through.
      JPanel row = PasswordPanel.createRow(window, mode, this.mainButton, label, size, value, bundle, callback, channel, buffer);
      row.setOpaque(false);
      this.add(row);
   }

   private TextAppender createAction(PasswordPanel panel) {
      return new IndicatorTextAppender(this, panel);
   }

   public JButton getActionButton() {
      return this.actionButton;
   }

   /**
    * The field is always replaced. The child swap and listener registration run only when
    * altComponent is set and the button actually changed, so setting the same button twice adds no
    * second listener.
    */
   public void setActionButton(JButton button) {
      JButton previous = null;

      try {
         previous = this.actionButton;
         this.actionButton = button;
         if (this.altComponent != null) {
            if (previous != button) {
               if (previous != null) {
                  this.remove(previous);
               }

               if (button != null) {
                  this.add(button);
                  button.addActionListener(new ActionButtonListener(this));
               }
            }
         }
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   @Override
   public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
      // Baseline behaviour and baseline come from mainButton while altComponent is null, so
      // layouts align the panel with its button.
      try {
         return this.altComponent == null ? this.mainButton.getBaselineResizeBehavior() : this.altComponent.getBaselineResizeBehavior();
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   @Override
   public int getBaseline(int width, int height) {
      try {
         return this.altComponent == null ? this.mainButton.getBaseline(width, height) : this.altComponent.getBaseline(width, height);
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   // Puts the saved text back into the shared buffer and notifies the handler.
   final void restoreText() {
      try {
         // The flag is set before the altComponent check, so even a call that throws leaves
         // textCleared true and a repeat call returns at once.
         if (this.textCleared) {
            return;
         }

         this.textCleared = true;
         if (this.altComponent == null) {
            throw new IllegalStateException();
         }
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }

      // Replaces the buffer contents with savedText, then inserts a text appender at the front of
      // the handler's listeners.
      this.textBuffer.setLength(0);
      this.textBuffer.append(this.savedText);
      this.obtainHandler().addListenerAt(0, this.createAction((PasswordPanel)null));
   }

   final ConnectionConfig obtainHandler() {
      try {
         // Builds a new NoOpListener on each call when no handler is set, so callers never get
         // null.
         return this.panelHandler == null ? new NoOpListener(this) : this.panelHandler;
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   public ConnectionConfig getPanelHandler() {
      return this.panelHandler;
   }

   public void setPanelHandler(ConnectionConfig handler) {
      this.panelHandler = handler;
   }

   public void clearText() {
      if (this.altComponent == null) {
         try {
            if (this.label != null) {
               this.label.setText("");
            }
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      } else {
         // textCleared is read before the clear and written back after it, so clearing leaves the
         // flag as it was.
         boolean cleared = this.textCleared;
         this.altComponent.setText("");
         this.savedText.setLength(0);
         this.textCleared = cleared;
      }

      // The shared buffer is emptied in both modes.
      this.textBuffer.setLength(0);
   }

   public JButton getActiveButton() {
      try {
         // May return null, since actionButton stays null until setActionButton is given a button.
         return this.altComponent == null ? this.mainButton : this.actionButton;
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   public void requestInputFocus() {
      if (this.altComponent == null) {
         try {
            this.mainButton.requestFocusInWindow();
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      } else {
         this.altComponent.requestFocusInWindow();
      }
   }

   public void clickMainButton() {
      boolean hasButton;
      try {
         if (this.altComponent != null) {
            return;
         }

         hasButton = this.mainButton != null;
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }

      // doClick fires mainButton's action listeners as a user click would; nothing happens when
      // altComponent is set or mainButton is null.
      if (hasButton) {
         try {
            this.mainButton.doClick();
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      }
   }

   public boolean isUsingButtonOnly() {
      try {
         return this.altComponent == null;
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   public boolean getEnabledFlag() {
      return this.enabledFlag;
   }

   public void setEnabledFlag(boolean flag) {
      this.enabledFlag = flag;
   }

   @Override
   public void setEnabled(boolean enabled) {
      // Each non-null child is switched first, then the panel itself; enabledFlag is left
      // unchanged.
      if (this.altComponent != null) {
         try {
            this.altComponent.setEnabled(enabled);
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      }

      if (this.actionButton != null) {
         try {
            this.actionButton.setEnabled(enabled);
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      }

      if (this.mainButton != null) {
         try {
            this.mainButton.setEnabled(enabled);
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }
      }

      super.setEnabled(enabled);
   }

   /**
    * Returns its argument, so each catch rethrows the same exception object unchanged.
    */
   private static IllegalStateException rethrow(IllegalStateException e) {
      return e;
   }
}
