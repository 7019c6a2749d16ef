/*
 * Runnable that, when run, calls pack on the owner window held by the given ClientContext2.
 */
package com.obs.desktopclient;

class PackRunnable implements Runnable {
    final ClientContext2 window;

    PackRunnable(ClientContext2 w) {
        window = w;
    }

    public void run() {
        window.owner.pack();
    }
}
