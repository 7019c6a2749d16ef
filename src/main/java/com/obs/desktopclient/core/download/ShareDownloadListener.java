/*
 * Accepts a download only when its sender's principal id matches the principal id of one of the
 * client's contacts, found by a linear scan. Default names and extensions come straight from the
 * file.
 */
package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.DesktopContact;
import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.desktopclient.core.DesktopClient;

import java.util.Collection;
import java.util.Iterator;

public class ShareDownloadListener extends DownloadListener {
    private static final String SERVICE_ID = "SHARE";
    

    public ShareDownloadListener(DesktopClient client, String serviceName) {
        super(client, new DownloadService(SERVICE_ID,serviceName,"SHARE",null));
    }
    
    protected boolean canHandle(FileDownload file){
        // A null sender or a null contact list rejects the file without scanning.
        if(file.getSendingPrincipalId() == null || super.getDesktopClient().getContacts() == null) {
            return false;
        }else{
            Collection contacts = super.getDesktopClient().getContacts();
            for(Iterator i = contacts.iterator();i.hasNext();){
                DesktopContact c = (DesktopContact) i.next();
                // equals is called on the sender id, so a contact with a null principal id simply
                // does not match.
                if(file.getSendingPrincipalId().equals(c.getPrincipalId())){
                    return true;
                }
            }
            return false;
        }
    }
    
    protected String getDefaultFileName(FileDownload file) {
        return file.getName();
    }

    protected String getDefaultFileExtension(FileDownload file) {
        return file.getExtension();
    }
}
