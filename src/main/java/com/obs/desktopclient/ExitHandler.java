/*
 * On close it hides the context and wakes every thread waiting on the context's monitor.
 */
package com.obs.desktopclient;

class ExitHandler implements ConfigModel
{
    final AppContext context;
    
    ExitHandler(final AppContext context) {
        this.context = context;
    }
    
    @Override
    public void onClose() {
        this.context.setVisible(false);
        synchronized (this.context) {
            this.context.notifyAll();
        }
    }
}
