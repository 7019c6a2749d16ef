/*
 * Timer task that calls poll on the given AppContext3 each time it runs.
 */
package com.obs.desktopclient;

import java.util.TimerTask;

class PollTask extends TimerTask {
  PollTask(AppContext3 appcontext) {
    context = appcontext;
  }
  
  final AppContext3 context;

  @Override
  public void run() {
    context.poll();
  }
}
