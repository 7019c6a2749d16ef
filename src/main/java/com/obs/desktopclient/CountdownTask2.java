/*
 * TimerTask that drives a countdown on a CountdownLabel: each run shows label.mode through
 * countdownFormat and lowers it. At zero it restores idleText, cancels itself, clears label.task
 * and calls onFinish if one was given.
 */
package com.obs.desktopclient;

import java.text.MessageFormat;
import java.util.TimerTask;

class CountdownTask2 extends TimerTask {
   final CountdownLabel label;
   final MessageFormat countdownFormat;
   final Callback onFinish;

   CountdownTask2(CountdownLabel label, MessageFormat countdownFormat, Callback onFinish) {
      this.label = label;
      this.countdownFormat = countdownFormat;
      this.onFinish = onFinish;
   }

   public void run() {
      // Example: mode 3 shows 3, 2 and 1 on three runs, and the fourth run finishes.
      if (this.label.mode > 0) {
         this.label.setText(this.countdownFormat.format(new String[]{String.valueOf(this.label.mode)}));
         --this.label.mode;
      } else {
         this.label.setText(this.label.idleText);
         super.cancel();
         this.label.task = null;
         if (this.onFinish != null) {
            this.onFinish.invoke();
         }
      }

   }
}
