package com.obs.desktopclient.core.preferences;

import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.utils.Environment;
import com.obs.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * User preferences.
 */
public class Preferences
{
    /**
     * Bank ID.
     */
    public static final String BANK_ID = "bankid";

    /**
     * Company ID.
     */
    public static final String COMPANY_ID = "companyid";

    /**
     * Username.
     */
    public static final String USERNAME = "username";

    /**
     * Bank profile data map key.
     */
    public static final String BANK_PROFILE = "bankProfile";
    
    /*
     * Client id.
     */
    public static final String CLIENT_ID = "clientid";
    
    /**
     * Legacy client id flag.
     */
    public static final String CLIENT_ID_LEGACY = "clientidlegacy";
    
    /**
     * The default directory where files should be stored to.
     */
    public static final String DEFAULT_SAVE_DIRECTORY = "defaultsavedirectory";
    
    /**
     * The default prefix string to add to all saved file names.
     */
    public static final String DEFAULT_FILE_PREFIX = "defaultfileprefix";
    
    /*
     * Marketing banner display interval.
     */
    public static final String MARKETING_INTERVAL = "marketingInterval";
    
    /*
     * Controls reconnect dropped session functionality.
     */
    public static final String RECONNECT = "reconnectdropedsession";
    
    /*
     * Proxy settings.
     */
    public static final String PROXY_SETTINGS = "proxysettings";
    
    /*
     * Proxy list.
     */
    public static final String PROXY_LIST = "proxyList";
    
    /**
     * Scheduling settings.
     */
    public static final String SCHEDULE = "schedule";
    /**
     * Read by isScheduleEnabled as a Boolean, defaulting to false.
     */
    public static final String ENABLE_SCHEDULE = "enable_schedule";
    
    /**
     * Setup information.
     */
    public static final String CONFIGURED = "configured";
    /**
     * Read by getPreferencesSetupStepNum as an Integer, defaulting to -1.
     */
    public static final String PREFERENCES_SETUP_STEP_NUM = "preferences_setup_step_num";
    
    /*
     * Authorization type of the desktop application. The value "wikid" enables WIKID login
     * when the bank profile provides a WIKID server code.
     */
    public static final String AUTHORIZATION_TYPE = "authorization_type";
    
    /*
     * Authorization type of the secure browser-only application. The value "wikid" enables
     * WIKID login when the bank profile provides a WIKID server code.
     */
    public static final String SECURE_BROWSER_AUTHORIZATION_TYPE = "secure_browser_authorization_type";
    
    /*
     * Setting that controls if application should be launched in secure browser only mode.
     */
    public static final String SECURE_BROWSER_ONLY = "secure_browser_only";
    
    /**
     * Directory to delete.
     */
    public static final String DELETE_DIRECTORY = "delete_directory";
    
    /**
     * Update command.
     */
    public static final String UPDATE_COMMAND = "update_command";
    
    /**
     * Control for activation key feature.
     */
    public static final String ACTIVATION_KEY_ENABLE = "activation_key_enable";
    
    /**
     * Contains upload options.
     */
    public static final String UPLOAD_SETTINGS = "upload_settings";
    
    /**
     * Contains plugin settings.
     */
    public static final String PLUGIN_SETTINGS = "plugin_settings";
    
    /**
     * Contains download options.
     */
    public static final String DOWNLOAD_SETTINGS = "download_settings";
    
    /**
     * Contains search options.
     */
    public static final String SEARCH_SETTINGS = "search_settings";

    /**
     * URL to the registration page.
     */
    public static final String REGISTRATION_URL = "registration_url";
    
    /**
     * Driver version, from the installer perspective.
     */
    public static final String DRIVER_VERSION = "driver_version";

    /**
     * Name of the application at the time of its initial installation.
     */
    public static final String INITIAL_APPLICATION_NAME = "initial_application_name";

    /**
     * Contrast level of the virtual keyboard display area.
     */
    public static final String VKBD_DISPLAY_AREA_CONTRAST_LEVEL = "vkbd_display_area_contrast_level";
    
    /**
     * Preferences data.
     */
    private Map _data;
    
    /**
     * Synchronized view of _data.
     */
    private transient Map _syncData;

    /**
     * Constructor.
     * 
     * @param data The data.
     */
    Preferences(Map data)
    {
        // The synchronized view wraps this same map, so both see the same entries. Every accessor
        // here goes through the view, which locks on the view itself and not on this object.
        _data = data;
        _syncData = Collections.synchronizedMap(_data);        
    }
    
    /**
     * Returns preference data.
     * 
     * @return preference data.
     */
    Map getData()
    {
        // Returns the backing map rather than the synchronized view. Callers that read or write it
        // share no lock with the accessors in this class.
        return(_data);
    }
    
    /**
     * Returns true if a valid connection exists.
     * 
     * @return true if a valid connection exists, false if not.
     */
    public boolean isValidConnection()
    {        
        // Each check reads a separate key, so the result can mix values while other threads are
        // writing. getServerUrl dereferences the bank profile, so with no profile stored this
        // throws NullPointerException instead of returning false.
        return( getServerUrl() != null &&  getUsername() != null && 
                getClientId() != null && getBankId() != null && getCompanyId() != null);
    }
    
    /**
     * Sets a property.
     * 
     * @param key Key.
     * @param value Value.
     */
    public void setProperty(String key, Object value)
    {
        _syncData.put(key,  value);
    }
    
    /**
     * Returns a property.
     * 
     * @param key Key.
     * 
     * @return Value, or null if not possible to find a value for the specified key.
     */
    public Object getProperty(String key)
    {
        return(_syncData.get(key));
    }
    
    /**
     * Removes a property.
     * 
     * @param key Key.
     * 
     * @return Value of removed property, or null if not possible to find a value for the specified key.
     */
    public Object removeProperty(String key)
    {
        return(_syncData.remove(key));
    }
    
    /**
     * Returns the complete Server URL.
     * 
     * @return Server URL.
     */
    public String getServerUrl()
    {
        // Throws NullPointerException when no bank profile is stored.
        return(getBankProfile().getServerURL());
    }
    
    /**
     * Returns the bank id.
     * 
     * @return Bank id, or null if none.
     */
    public String getBankId()
    {
        // Typed getters cast the stored value. A value of another type throws ClassCastException
        // instead of returning null.
        return((String)_syncData.get(BANK_ID));
    }
    
    /**
     * Returns the company id.
     * 
     * @return Company id, or null if none.
     */
    public String getCompanyId()
    {
        return((String)_syncData.get(COMPANY_ID));
    }

    /**
     * Returns the username.
     * 
     * @return Username, or null if none.
     */
    public String getUsername()
    {
        return((String)_syncData.get(USERNAME));
    }

    /**
     * Returns the client id.
     * 
     * @return Client id, or null if none.
     */
    public String getClientId()
    {
        return((String)_syncData.get(CLIENT_ID));
    }
    
    /**
     * Returns legacy client id flag.
     * 
     * @return clientIdLegacy flag, true by default.
     */
    public boolean isClientIdLegacy()
    {
        // When the flag is absent, the client id is treated as legacy.
        return getBoolean(CLIENT_ID_LEGACY, true);
    }
    
    /**
     * Returns the full name (bank name followed by product name).
     * 
     * @return Full name.
     */
    public String getFullName()
    {
        // A null bank or product name is concatenated as the text "null".
        return(getBankName() + " " + getProductName());
    }
    
    /**
     * Returns the bank name.
     * 
     * @return Bank name, or null if none exists.
     */
    public String getBankName()
    {
        return(getBankProfile().getBankName());
    }
    
    /**
     * Returns product name. 
     * 
     * If user configured desktop application, the method returns the desktop application name.
     * If user configured web application (secure-browser-only), the method returns the secure browser application name. 
     * 
     * @return Product name.
     */
    public String getProductName()
    {
        // The product name follows the secure-browser-only flag. Switching that flag changes
        // getFullName and getEscapedProductName as well.
        return isSecureBrowserOnly() ? getBankProfile().getMBrowserProductName() : getBankProfile().getProductName();
    }
    
    /**
     * Returns the name of the desktop application at the time of the program installation.
     * 
     * @return Original name of the program.
     */
    public String getInitialApplicationName()
    {
        return (String)_syncData.get(INITIAL_APPLICATION_NAME);
    }

    /**
     * Returns true if the desktop-based encrypted keyboard driver is not needed for the application. 
     * 
     * @return true or false.
     */
    public boolean isEncryptedKeyboardDriverDisabledForApp() 
    {
        // In desktop mode this always returns true. Only secure-browser-only mode consults the
        // bank profile.
        return isSecureBrowserOnly() ? getBankProfile().isMsbEncryptedKeyboardDriverDisabled() : true;
    }
    
    /**
     * Returns true if the desktop-based encrypted keyboard driver is needed for the application. 
     * @return true or false
     */
    public boolean isEncryptedKeyboardDriverRequired() 
    {
        return isSecureBrowserOnly() ? getBankProfile().isMsbEncryptedKeyboardDriverRequired() : 
                getBankProfile().isDesktopEncryptedKeyboardDriverRequired();
    }

    /**
     * Return product name, with spaces escaped with underscore chars.
     * 
     * @return product name with spaces escaped.
     */
    public String getEscapedProductName()
    {
        String productName = getProductName();
        if (productName != null)
        {
            // replaceAll takes a regular expression; a single space matches literally. For
            // example, "My Bank App" becomes "My_Bank_App".
            productName = productName.replaceAll(" ", "_");
        }
        return productName;
    }
        
    /**
     * Returns the bank profile associated with the user.
     * 
     * @return Bank profile, or null if none exists.
     */
    public BankProfile getBankProfile()
    {
        return((BankProfile)_syncData.get(BANK_PROFILE));
    }

    /**
     * Returns the default directory to save selected file(s) to.
     * 
     * @return Default directory, or null if none set.
     */
    public String getDefaultSaveDirectory()
    {
        return((String)_syncData.get(DEFAULT_SAVE_DIRECTORY));
    }
    
    /**
     * Returns the default prefix that should be automatically appended to filenames.
     * 
     * @return Default prefix, or null if none set.
     */
    public String getDefaultFilePrefix()
    {
        return((String)_syncData.get(DEFAULT_FILE_PREFIX));
    }
    
    /**
     * Returns marketing interval.
     * 
     * @return marketing interval in milliseconds.
     */
    public long getMarketingInterval()
    {
        // The stored value must be a Long. An Integer stored under this key would throw
        // ClassCastException here.
        Long val = (Long)_syncData.get(MARKETING_INTERVAL);
        if (val != null)
        {
            return(val.longValue());
        }
        // Default when unset is 60000 ms, which is one minute.
        return(60000);
    }
    
    /**
     * Returns true if the desktop has been configured for use, false
     * if not.
     * 
     * @return true if configured, false if not.
     */
    public boolean isConfigured()
    {
        return(getBoolean(CONFIGURED, false));
    }

    /**
     * Returns the current step in the Desktop Setup Wizard.
     * 
     * @return Current step in Desktop Setup Wizard.
     */
    public int getPreferencesSetupStepNum()
    {
        // -1 means no wizard step has been recorded. The stored value must be an Integer.
        return (getInteger(PREFERENCES_SETUP_STEP_NUM, -1));
    }

    /**
     * Returns true if the reconnect feature is enabled, false if not enabled.
     * 
     * @return true if reconnect feature is enabled, false if not.
     */
    public boolean reconnectDroppedSession()
    {
        // Reconnect is on unless explicitly stored as false.
        return getBoolean(RECONNECT, true);
    }

    /**
     * Returns proxy settings, if any.
     * 
     * @return Proxy settings, or null if none exist.
     */
    public ProxySettings getProxySettings()
    {
        return (ProxySettings)_syncData.get(PROXY_SETTINGS);
    }
    
    /**
     * @return Proxy list, or null if none set.
     */
    public String getProxyList()
    {
        return (String)_syncData.get(PROXY_LIST);
    }
    
    /**
     * Returns true if WIKID login is enabled.
     * 
     * @return true if WIKID login is enabled, false if not.
     */
    public boolean isWikidEnabled()
    {
        // Both branches require a WIKID server code from the bank profile. The mode only selects
        // which authorization-type key must equal "wikid".
        if (isSecureBrowserOnly())
        {
            return (!StringUtils.checkNull(getWikidServerCode())) && "wikid".equals(getSecureBrowserAuthorizationType());
        }
        else
        {
            // Comparing from the literal means an unset authorization type yields false instead of
            // throwing.
            return (!StringUtils.checkNull(getWikidServerCode())) && "wikid".equals(getAuthorizationType());
        }
    }

    /**
     * Returns WIKID server code.
     * 
     * @return WIKID server code.
     */
    public String getWikidServerCode()
    {
        // Throws NullPointerException when no bank profile is stored.
        return getBankProfile().getWikidServerCode();
    }
    
    /**
     * Returns the authorization type of the desktop application.
     * 
     * @return Authorization type.
     */
    public String getAuthorizationType()
    {
        return (String)_syncData.get(AUTHORIZATION_TYPE);
    }   
    
    /**
     * Returns Registration URL set in the preferences.
     * 
     * @return Returns registration URL, or null if not set.
     */
    public String getRegistrationUrl()
    {
        return (String) _syncData.get(REGISTRATION_URL);
    }
    
    /**
     * Returns the authorization type of the secure browser-only application.
     * 
     * @return Authorization type.
     */
    public String getSecureBrowserAuthorizationType()
    {
        return (String)_syncData.get(SECURE_BROWSER_AUTHORIZATION_TYPE);
    }   

    /**
     * Returns true if the system tray should be used, false if not.
     * 
     * @return true if the system tray should be used, false if not.
     */
    public boolean isInSystemTray()
    {
        // The tray is used only on Windows and only outside secure-browser-only mode.
        return Environment.isWindows() && !isSecureBrowserOnly();
    }
    
    /**
     * Returns true if a local login is required, either because of secure-browser only mode
     * or because the bank profile forces a local login.
     * 
     * @return true if a local login is required, false if not.
     */
    public boolean isLocalLoginRequired()
    {
        // Because of short-circuit evaluation, the bank profile is only read when not in
        // secure-browser-only mode. In that mode no profile has to be stored.
        return ((isSecureBrowserOnly()) || (getBankProfile().isForceLocalLogin()));
    }
    
    /**
     * Returns true if the preferences has been configured to use secure-browser only, false if not.
     * 
     * @return true if secure-browser only is enabled, false if not.
     */
    public boolean isSecureBrowserOnly()
    {
        return getBoolean(SECURE_BROWSER_ONLY, false);
    }
    
    /**
     * Returns true if the activation key feature is enabled.
     * 
     * @return true if the activation key feature is enabled, false if not.
     */
    public boolean isActivationKeyEnabled()
    {
        // The activation key feature is on unless explicitly stored as false.
        return getBoolean(ACTIVATION_KEY_ENABLE, true);
    }
    
    /**
     * Driver version, from the installer perspective.
     * 
     * @return the version of the driver included in the installer. 
     */
    public String getInstallerDriverVersion() {
        return (String) _syncData.get(DRIVER_VERSION);
    }
    
    /**
     * Returns schedule, if one exists.
     * 
     * @return Schedule, or null if none exists.
     */
    public List getSchedule()
    {
        return((List)_syncData.get(SCHEDULE));
    }
    
    /**
     * Returns true if a schedule has been enabled.
     * 
     * @return true if a schedule has been enabled, false if not.
     */
    public boolean isScheduleEnabled()
    {
        return(getBoolean(ENABLE_SCHEDULE, false));
    }

    /**
     * Returns upload options.
     * 
     * @return Upload options.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map getUploadSettings()
    {
        // Synchronized on this object so the get-then-put is atomic against the other lazy
        // getters. Two callers then always receive the same map instance. setProperty and
        // removeProperty do not take this lock.
        Map settings = (Map) _syncData.get(UPLOAD_SETTINGS);
        if (settings == null)
        {
            settings = new HashMap();
            // The new map is stored before it is returned, so changes made to it by the caller are
            // changes to the stored upload settings.
            _syncData.put(UPLOAD_SETTINGS, settings);
        }
        
        return settings;
    }

    /**
     * Returns plugin specific settings.
     * 
     * @return Map of plugin specific settings.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map getPluginSettings()
    {
        // Same lazy creation as getUploadSettings. The returned HashMap is live and not
        // synchronized.
        Map settings = (Map) _syncData.get(PLUGIN_SETTINGS);
        if (settings == null)
        {
            settings = new HashMap();
            _syncData.put(PLUGIN_SETTINGS, settings);
        }
        
        return settings;
    }
    
    /**
     * Returns download options.
     * 
     * @return Download options.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map getDownloadSettings()
    {
        // Same lazy creation as getUploadSettings. The returned HashMap is live and not
        // synchronized.
        Map settings = (Map) _syncData.get(DOWNLOAD_SETTINGS);
        if (settings == null)
        {
            settings = new HashMap();
            _syncData.put(DOWNLOAD_SETTINGS, settings);
        }
        
        return settings;
    }
    
    /**
     * Returns search options.
     * 
     * @return Search options.
     */
    public synchronized Map getSearchSettings()
    {
        // Same lazy creation as getUploadSettings. The returned HashMap is live and not
        // synchronized.
        Map settings = (Map) _syncData.get(SEARCH_SETTINGS);
        if (settings == null)
        {
            settings = new HashMap();
            _syncData.put(SEARCH_SETTINGS, settings);
        }
        
        return settings;

    }
    
    /**
     * Returns preferences, as string (for debugging purposes).
     * 
     * @return Preferences, as string.
     */
    public String toDebug()
    {
        StringBuffer sb = new StringBuffer();
        // Uses the platform line separator, so the output differs between Windows and other
        // systems.
        String lineSeparator = System.getProperty("line.separator");
        
        synchronized(_syncData)
        {
            for(Iterator i = _syncData.entrySet().iterator();i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                // Keys are cast to String, so a non-String key put through the backing map throws
                // ClassCastException here.
                String key = (String)entry.getKey();
                
                sb.append(key).append(": ").append(entry.getValue()).append(lineSeparator);
            }
        }
        
        return(sb.toString());
    }
    
    /**
     * Returns a Boolean value.
     * 
     * @param key Key.
     * @param defaultValue Default value.
     * 
     * @return Boolean value.
     */
    private boolean getBoolean(String key, boolean defaultValue)
    {
        // A missing key yields the default. A value of any type other than Boolean throws
        // ClassCastException.
        Boolean value = (Boolean)_syncData.get(key);
        if (value != null)
        {
            return(value.booleanValue());
        }
        return(defaultValue);
    }
    
    /**
     * Returns an integer value.
     * 
     * @param key Key.
     * @param defaultValue Default value.
     * 
     * @return Integer value.
     */
    private int getInteger(String key, int defaultValue)
    {
        // A missing key yields the default. A value of any type other than Integer throws
        // ClassCastException.
        Integer value = (Integer)_syncData.get(key);
        if (value != null)
        {
            return(value.intValue());
        }
        return(defaultValue);
    }
}
