package com.obs.desktopclient.proxy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClearOnCloseAdapter extends WindowAdapter
{
    final ProxyAuthDialog owner;
    
    ClearOnCloseAdapter(final ProxyAuthDialog dialog) {
        super();
        this.owner = dialog;
    }
    
    @Override
    public void windowClosing(final WindowEvent e) {
        ProxyAuthDialog._access$100(this.owner).setText("");
        ProxyAuthDialog._access$200(this.owner).setText("");
        ProxyAuthDialog._access$002(this.owner, true);
    }
}
