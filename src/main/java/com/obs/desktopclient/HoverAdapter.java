/*
 * Forwards mouse enter and exit events to the given BaseButton's onMouseEntered and onMouseExited,
 * ignoring the event details.
 */
package com.obs.desktopclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverAdapter extends MouseAdapter {
  HoverAdapter(BaseButton button) {
    this.button = button;
  }

  final BaseButton button;
  
  @Override
  public void mouseEntered(MouseEvent evt) {
    button.onMouseEntered();
  }

  @Override
  public void mouseExited(MouseEvent evt) {
    button.onMouseExited();
  }
}
