/*
 * Timer task that, on each run, passes its owner and force flag to AppContext3.runUpdate.
 */
package com.obs.desktopclient;

import java.util.TimerTask;

class UpdateTimerTask extends TimerTask {
    final boolean force;
    final AppContext3 owner;

    UpdateTimerTask(AppContext3 owner, boolean force) {
        this.owner = owner;
        this.force = force;
    }

    @Override
    public void run() {
        AppContext3.runUpdate(owner, force);
    }
}
