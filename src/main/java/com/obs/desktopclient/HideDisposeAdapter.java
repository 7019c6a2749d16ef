package com.obs.desktopclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class HideDisposeAdapter extends ComponentAdapter {

  HideDisposeAdapter(ClosableFrame frame) {
    this.frame = frame;
  }
  
  final ClosableFrame frame;
  
  /** Invoked when the component has been made invisible. */
  @Override
  public void componentHidden(ComponentEvent e) {
    frame.dispose();
  } 
}
