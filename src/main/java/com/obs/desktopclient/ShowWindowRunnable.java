/*
 * Runnable that sets the worker's icon label to the owner's status icon and then makes the
 * worker's status view visible.
 */
package com.obs.desktopclient;

class ShowWindowRunnable implements Runnable {
    final LoginWorker worker;

    ShowWindowRunnable(LoginWorker w) {
        worker = w;
    }

    @Override
    public void run() {
        LoginWorker.getIconLabel(worker).setIcon(worker.owner.statusIcon);
        LoginWorker.getStatusView(worker).setVisible(true);
    }
}
