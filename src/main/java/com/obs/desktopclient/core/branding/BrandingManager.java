package com.obs.desktopclient.core.branding;

import java.util.List;
import java.util.Map;

/**
 * Branding manager interface. Implemented by specific manager implementations
 */
public interface BrandingManager {

    /**
     * Names shared by all implementations. None of the implementations here reads them, so their
     * meaning comes from the properties files and the callers.
     */
    String DEF_VKBD_LAYOUT = "VirtualKeyboard.Layout";
    String DEF_VKBD_LAYOUT_NUMERIC = "Numeric";
    String DEF_VKBD_LAYOUT_ALPHANUMERIC_ENG = "AlphaNumericEnglish";
    String DEF_VKBD_BTN_TEXT = "Buttons.Common.VKBDLauncher";
    String DEF_VKBD_UNMASK_DELAY_NEWINPUT = "VirtualKeyboard.UnmaskDelay.NewInput";

    /**
     * Message keys for getMessage. In both implementations a missing key hands null to
     * DesktopMacros.substituteEnvironment.
     */
    String MSG_PIN_FORMAT_MISMATCH = "PIN.FORMAT_MISMATCH";
    String MSG_PIN_LEN_TOO_SHORT = "PIN.LEN_TOO_SHORT";
    String MSG_PIN_LEN_TOO_LONG = "PIN.LEN_TOO_LONG";
    String MSG_PIN_PINS_MATCH_FAILURE = "PIN.PINS_MATCH_FAILURE";
    String MSG_PIN_PINS_MATCH_SUCCESS = "PIN.PINS_MATCH_SUCCESS";
    
    /**
     * PIN limits are stored as strings, so callers must parse the minimum and maximum lengths
     * themselves.
     */
    String DEF_PIN_MIN_LEN = "PIN.MinLen";
    String DEF_PIN_MAX_LEN = "PIN.MaxLen";
    String DEF_PIN_FORMAT = "PIN.Format";


    /**
     * Initialize branding resources
     */
    void initialize();

    /**
     * Load properties from resource
     *
     * @param propertiesResource
     */
    void loadProperties(String propertiesResource);

    /**
     * Load image resource
     *
     * @param resource
     * @return
     */
    byte[] loadImage(String resource);

    /**
     * Load html files from resources
     *
     * @param marketingDirectory
     * @return
     */
    List loadHtmlFiles(String marketingDirectory);

    /**
     * Get property
     *
     * @param key
     * @return
     */
    String getProperty(String key);

    /**
     * Get property with default value
     *
     * @param key
     * @param defaultValue
     * @return
     */
    String getProperty(String key, String defaultValue);

    /**
     * Get message resolving environment values. See
     * DesktopMacros.substituteEnvironment
     *
     * @param messageKey
     * @return
     */
    String getMessage(String messageKey);

    /**
     * Get message based on key, and message parameters
     *
     * @param messageKey
     * @param parameters
     * @return
     */
    String getMessage(String messageKey, Map parameters);

    /**
     * Load generic resource
     *
     * @param resourcePath
     * @return
     */
    byte[] loadResource(String resourcePath);

    /**
     * Return the resource path from a absolute url
     *
     * @param absoluteUrl
     * @return
     */
    String getBrandingResourcePath(String absoluteUrl);
}
