/*
 * Accepts a download only when its service id equals the data type this listener was built for and
 * that id is also a key in the client's SFT receive service map. Download settings are looked up
 * with a key made of SFTRECEIVE, the file's data type and the sending principal, so each sender
 * can have its own settings. Default names and extensions come straight from the file.
 */
package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.datamodel.DownloadSettingsVO;
import com.obs.desktopclient.core.datamodel.SettingsKeyVO;
import com.obs.utils.Logger;

/**
 * This class handles SFTRECEIVE file events. 
 */
public class SFTReceiveListener extends DownloadListener {

    private static final String SERVICE_ID = "SFTRECEIVE";
    
    private static Logger LOG = new Logger(SFTReceiveListener.class.getName());
    
    private String _dataType = null;
    
    public SFTReceiveListener(DesktopClient client, String dataType, String serviceName) {
        super(client, new DownloadService(SERVICE_ID,serviceName,"%FILENAME%",null));
        this._dataType = dataType;
    }
    
    protected boolean canHandle(FileDownload file){
        if(LOG.isDebugEnabled()){
             LOG.debug("SFTReceiveListener[" + _dataType + "] Handle serviceid " + file.getServiceId());
        }
        // A null service id or a null service map rejects the file before either is dereferenced.
        if(file.getServiceId() == null || super.getDesktopClient().getSFTReceiveServices() == null) {
            return false;
        }else{
            // Both checks must pass: a matching data type whose service is no longer in the map is
            // rejected.
            return file.getServiceId().equals(_dataType) && super.getDesktopClient().getSFTReceiveServices().containsKey(file.getServiceId());
        }
    }

    protected DownloadSettingsVO getDownloadParameters(FileDownload file){
        SettingsKeyVO key = new SettingsKeyVO("SFTRECEIVE", file.getDataType(), file.getSendingPrincipalId());
        return (DownloadSettingsVO) super.getDesktopClient().getPreferences().getDownloadSettings().get(key);
    }

    protected String getDefaultFileName(FileDownload file) {
        return file.getName();
    }

    protected String getDefaultFileExtension(FileDownload file) {
        return file.getExtension();
    }
}
