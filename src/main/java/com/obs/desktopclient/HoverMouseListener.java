/*
 * Mouse listener that gives two kinds of key buttons on a PasswordPanel a hover preview. The
 * constructor attaches it to the panel's StyledButtons whose action command matches either of two
 * table entries. On enter and exit, hoverEffect works out preview shift and alt states from the
 * panel's current flags. It passes them to a KeyStateTask on a new daemon thread, and the panel's
 * own flags stay unchanged here. Clicks, presses and releases are ignored.
 */
package com.obs.desktopclient;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class HoverMouseListener implements MouseListener {
    final PasswordPanel panel;
    /**
     * Table of action commands and a thread name, used by index and filled once by the static
     * initializer.
     */
    private static final String[] strings;

    static {
        // Same block decoding as elsewhere, with seed 48 and its own mask table. Example: position
        // 0 uses mask 103, so the key is 48 ^ 103 = 87.
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char blockSize = 6;
        int pos = -1;

        decoding:
        while (true) {
            pos++;
            char[] block = encoded.substring(pos, pos + blockSize).toCharArray();
            int blockLength = block.length;
            char[] blockChars = block;
            int seed = 48;
            int charIdx = 0;

            while (true) {
                int remaining = blockLength;
                char[] blockChars2 = blockChars;
                int seedCopy = seed;
                blockLength = remaining;

                if (remaining <= charIdx) {
                    String str = new String(blockChars).intern();
                    int lenCopy = blockLength;
                    decoded[index++] = str;

                    if ((pos += blockSize) < encodedLength) {
                        blockSize = encoded.charAt(pos);
                        break;
                    }

                    // After the first text, a second one is decoded with seed 22 into the same
                    // array, continuing from the current index.
                    String encoded2 = "";
                    int encodedLength2 = "".length();
                    char blockSize2 = 5;
                    int pos2 = -1;

                    while (true) {
                        pos2++;
                        char[] block2 = encoded2.substring(pos2, pos2 + blockSize2).toCharArray();
                        int blockLength2 = block2.length;
                        char[] blockChars3 = block2;
                        int seed2 = 22;
                        int charIdx2 = 0;

                        while (true) {
                            int remaining2 = blockLength2;
                            char[] blockChars4 = blockChars3;
                            int seedCopy2 = seed2;
                            blockLength2 = remaining2;

                            if (remaining2 <= charIdx2) {
                                String str2 = new String(blockChars3).intern();
                                int lenCopy2 = blockLength2;
                                decoded[index++] = str2;

                                if ((pos2 += blockSize2) < encodedLength2) {
                                    blockSize2 = encoded2.charAt(pos2);
                                    break;
                                }

                                // The table is published only after both texts are consumed.
                                strings = decoded;
                                break decoding;
                            }

                            char[] chars6 = blockChars3;
                            int seed3 = seed2;
                            int idx3 = charIdx2;
                            char ch2 = chars6[idx3];
                            int mask2;
                            switch (charIdx2 % 7) {
                                case 0:
                                    mask2 = 103;
                                    break;
                                case 1:
                                    mask2 = 60;
                                    break;
                                case 2:
                                    mask2 = 112;
                                    break;
                                case 3:
                                    mask2 = 126;
                                    break;
                                case 4:
                                    mask2 = 122;
                                    break;
                                case 5:
                                    mask2 = 115;
                                    break;
                                default:
                                    mask2 = 59;
                            }

                            chars6[idx3] = (char) (ch2 ^ (seed3 ^ mask2));
                            charIdx2++;
                        }
                    }
                }

                char[] chars3 = blockChars;
                int seed3 = seed;
                int idx3 = charIdx;
                char ch = chars3[idx3];
                int mask;
                switch (charIdx % 7) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 59;
                }

                chars3[idx3] = (char) (ch ^ (seed3 ^ mask));
                charIdx++;
            }
        }
    }

    HoverMouseListener(PasswordPanel passwordPanel) {
        this.panel = passwordPanel;
        // Only direct children present at construction time are checked; buttons added later, or
        // nested in sub-panels, get no hover listener.
        int componentCount = passwordPanel.getComponentCount();

        for (int i = 0; i < componentCount; i++) {
            if (passwordPanel.getComponent(i) instanceof StyledButton) {
                StyledButton component = (StyledButton) passwordPanel.getComponent(i);
                String actionCommand = component.getActionCommand();
                String[] labels = strings;
                // Only buttons whose command equals entry 2 or entry 4 are hooked; the rest are
                // left alone.
                if (actionCommand.equals(labels[2]) || component.getActionCommand().equals(labels[4])) {
                    component.addMouseListener(this);
                }
            }
        }
    }

    /**
     * z is true on enter and false on exit. Entering the matching button previews the flipped
     * flag, and leaving reports the panel's current value, so the preview undoes itself. Example:
     * with shiftOn false, entering gives shiftState true and exiting gives false.
     */
    private void hoverEffect(String s, boolean z) {
        boolean shiftState;
        if (s.equals(strings[3])) {
            shiftState = z ? !panel.shiftOn : panel.shiftOn;
        } else {
            shiftState = panel.shiftOn;
        }

        boolean altState;
        if (s.equals(strings[0])) {
            altState = z ? !panel.altOn : panel.altOn;
        } else {
            altState = panel.altOn;
        }

        KeyStateTask task = new KeyStateTask(this, shiftState, altState);
        // Each hover event starts its own thread. Marking it daemon keeps it from holding the JVM
        // open at exit.
        Thread thread = new Thread(task, strings[1]);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        // Events from any other kind of component are ignored.
        if (event.getSource() instanceof StyledButton) {
            hoverEffect(((StyledButton) event.getSource()).getActionCommand(), true);
        }
    }

    @Override
    public void mouseExited(MouseEvent event) {
        if (event.getSource() instanceof StyledButton) {
            hoverEffect(((StyledButton) event.getSource()).getActionCommand(), false);
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }
}
