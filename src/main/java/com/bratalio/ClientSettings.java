/*
 * Stores client configuration as key/value pairs in a caller-supplied map, with every public read
 * and write going through a synchronized wrapper of that map. The keys are entries of a string
 * table that the static initializer builds once from two encoded blocks; the public key constants
 * and the typed getters are fixed slots of that table. The typed getters cast stored values and
 * fall back to defaults. The derived checks combine stored flags with values from the stored
 * ServerConfig. Almost every method branches on whether the static shared-strings array is null;
 * the static initializer makes it non-null before any instance exists.
 */
package com.bratalio;

import com.belriza.Environment;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the client's configuration values in a synchronized map.
 */
public class ClientSettings {

    /**
     * Table of the 61 strings built by the static initializer; every key constant and getter
     * lookup is a fixed index into it, so changing the table order changes which setting each name
     * reaches.
     */
    private static final String[] strings;
    public static final String productKey;
    public static final String bankKey;
    public static final String locationKey;
    public static final String licenseKey;
    public static final String serverUrlKey;
    public static final String primaryHostKey;
    public static final String quaternaryHostKey;
    public static final String wikidKey;
    public static final String versionKey;
    public static final String pluginKey;
    public static final String authKey;
    public static final String regionKey;
    public static final String deviceIdKey;
    public static final String loggingKey;
    public static final String attributeKey;
    public static final String headerKey;
    public static final String cookiesKey;
    public static final String autoUpdateKey;
    public static final String timeoutKey;
    public static final String hostKey;
    public static final String cookieKey;
    public static final String tokenKey;
    public static final String fallbackKey;
    public static final String forceLoginKey;
    public static final String credentialKey;
    public static final String extraKey;
    public static final String lastUpdateKey;
    public static final String sessionKey;
    public static final String cacheKey;
    public static final String retryKey;

    /**
     * The caller's map; the wrapper below writes into this same storage, so changes made through
     * either are seen by both.
     */
    private Map backing;
    /**
     * Synchronized view of the backing map used by all public accessors; it is transient, so Java
     * serialization does not write it.
     */
    private transient Map syncSettings;

    /**
     * The map is kept, not copied, so the caller keeps access to the same storage.
     */
    ClientSettings(Map backing) {
        this.backing = backing;
        syncSettings = Collections.synchronizedMap(this.backing);
    }

    /**
     * Returns the raw map, so access through it bypasses the synchronized wrapper.
     */
    Map getBacking() {
        return backing;
    }

    /**
     * With shared strings set, this is true only if the server URL and the tertiary, quaternary,
     * primary and secondary hosts are all non-null, checked in that order and stopping at the
     * first null. With them null, only the server URL is checked. It needs a ServerConfig to be
     * stored, because getServerUrl calls through it.
     */
    public boolean isConfigured() {
        String[] values = getSharedStrings();
        String value = getServerUrl();
        if (values != null) {
            if (value == null) {
                return false;
            }
            value = getTertiaryHost();
        }
        if (values != null) {
            if (value == null) {
                return false;
            }
            value = getQuaternaryHost();
        }
        if (values != null) {
            if (value == null) {
                return false;
            }
            value = getPrimaryHost();
        }
        if (values != null) {
            if (value == null) {
                return false;
            }
            value = getSecondaryHost();
        }
        return (value != null);
    }

    /**
     * adds a custom configuration parameter
     *
     * @param key   the configuration property name
     * @param value the configuration value
     */
    public void put(String key, Object value) {
        syncSettings.put(key, value);
    }

    /**
     * returns a configuration property
     *
     * @param key the property name
     * @return returns the value
     */
    public Object get(String key) {
        return syncSettings.get(key);
    }

    /**
     * removes a parameter
     *
     * @param key the property name
     * @return returns the removed value
     */
    public Object remove(String key) {
        return syncSettings.remove(key);
    }

    /**
     * returns the server url
     *
     * @return returns the server url
     */
    public String getServerUrl() {
        // Calls through the stored ServerConfig, so it throws NullPointerException when none is
        // stored.
        return getServerConfig().getServerURL();
    }

    public String getPrimaryHost() {
        return (String) syncSettings.get(strings[50]);
    }

    public String getSecondaryHost() {
        return (String) syncSettings.get(strings[36]);
    }

    public String getTertiaryHost() {
        return (String) syncSettings.get(strings[44]);
    }

    public String getQuaternaryHost() {
        return (String) syncSettings.get(strings[56]);
    }

    public boolean isPromptEnabled() {
        // Reads a Boolean and defaults to true when no value is stored.
        return getBoolean(strings[35], true);
    }

    /**
     * returns the bank name followed by the product name
     *
     * @return returns the bank name followed by the product name
     */
    public String getDisplayName() {
        // Joins with a single space, and Java string concatenation turns a null part into "null";
        // for example bank "A" and product "B" give "A B". After joining, the shared strings are
        // replaced by a new four-element array if CodedException reports non-null shared strings.
        getSharedStrings();
        String bankName = getBankName2() + " " + getProductName2();
        if (CodedException.getSharedStrings() != null) {
            ClientSettings.setSharedStrings(new String[4]);
        }
        return bankName;
    }

    public String getBankName2() {
        return getServerConfig().getBankName();
    }

    /**
     * In MSB mode this returns the server config's MBrowser product name, otherwise its product
     * name; with shared strings null it always returns the product name.
     */
    public String getProductName2() {
        String[] values = getSharedStrings();
        ClientSettings settings = this;
        if (values != null) {
            if (settings.isMsbMode2()) {
                return getServerConfig().getMBrowserProductName();
            }
            settings = this;
        }
        return settings.getServerConfig().getProductName();
    }

    /**
     * returns the license key ( if set )
     *
     * @return returns the license key ( if set )
     */
    public String getLicenseKey() {
        return (String) syncSettings.get(strings[31]);
    }

    /**
     * indicates whether or not to disable the use of the keyboard driver or not.
     *
     * @return returns a value indicating whether or not to disable the use of the keyboard driver or not.
     */
    public boolean isKeyboardDriverDisabled() {
        // In MSB mode the server config's MSB flag decides, and outside MSB mode the driver is
        // always reported as disabled. With shared strings null, the result is just the MSB flag.
        String[] values = getSharedStrings();
        boolean disabled = isMsbMode2();
        if (values != null) {
            disabled = disabled
                    ? getServerConfig().isMsbEncryptedKeyboardDriverDisabled()
                    : true;
        }
        return disabled;
    }

    public boolean isKeyboardDriverRequired() {
        // MSB mode uses the server config's MSB requirement flag, and any other mode uses its
        // desktop flag.
        String[] values = getSharedStrings();
        ClientSettings vars = this;
        if (values != null) {
            if (vars.isMsbMode2()) {
                return getServerConfig().isMsbEncryptedKeyboardDriverRequired();
            }
            vars = this;
        }
        return vars.getServerConfig().isDesktopEncryptedKeyboardDriverRequired();
    }

    public String getProductNameNoSpaces() {
        String[] values = getSharedStrings();
        String productName2 = getProductName2();
        String str = productName2;
        if (values != null) {
            // replaceAll treats the single space as a regex literal, so "My Bank App" becomes
            // "MyBankApp"; tabs and other whitespace stay, and a null name passes through
            // unchanged.
            str = productName2 != null
                    ? productName2.replaceAll(" ", "")
                    : productName2;
        }
        return str;
    }

    public ServerConfig getServerConfig() {
        return (ServerConfig) syncSettings.get(strings[27]);
    }

    public String getSessionToken() {
        return (String) syncSettings.get(strings[29]);
    }

    public String getRegion() {
        return (String) syncSettings.get(strings[60]);
    }

    /**
     * returns the configured timeout, or 60000 if none is set
     *
     * @return returns the timeout value
     */
    public long getTimeoutMillis() {
        String[] vals = getSharedStrings();
        // The stored value must be a Long, or the cast throws ClassCastException.
        Long l = (Long) syncSettings.get(strings[5]);
        Long better = l;
        if (vals != null) {
            if (l == null) {
                // Default used when nothing is stored: 1 × 60000 = 60000 milliseconds.
                long defaultTimeout = 1 * 60000;
                return defaultTimeout;
            }
            better = l;
        }
        return better;
    }

    public boolean isAutoUpdate() {
        return getBoolean(strings[10], false);
    }

    public int getRetryCount() {
        // Stored value must be an Integer; -1 is returned when nothing is stored.
        return getInt(strings[16], -1);
    }

    public boolean isCacheEnabled() {
        return getBoolean(strings[15], true);
    }

    public ProxySettings getCredentials() {
        return (ProxySettings) syncSettings.get(strings[4]);
    }


    public String getLanguage() {
        return (String) syncSettings.get(strings[37]);
    }

    /**
     * indicates whether to use the wikid server or not
     *
     * @return returns a value indicating whether to use the wikid server or not
     */
    public boolean isWikidAllowed() {
        // With shared strings set, the result is false whenever Environment.isEmpty reports the
        // server config's wikid server code as empty. Otherwise MSB mode allows it only when the
        // stored version equals table entry 59, and non-MSB mode allows it only when the stored
        // country code equals entry 42. The equals calls run on the table entry, so a null version
        // or country gives false rather than an exception.
        String[] values = getSharedStrings();
        boolean isAllowed = isMsbMode2();
        if (values != null) {
            if (isAllowed) {
                isAllowed = Environment.isEmpty(getWikidServerCode2());
                if (values != null) {
                    if (isAllowed) {
                        boolean b = false;
                        return b;
                    }
                    isAllowed = strings[59].equals(getVersion());
                }
                if (values == null) {
                    return isAllowed;
                }
                if (isAllowed) {
                    return true;
                }
                isAllowed = false;
                return isAllowed;
            }
            isAllowed = Environment.isEmpty(getWikidServerCode2());
        }
        if (values != null) {
            if (isAllowed) {
                return false;
            }
            isAllowed = strings[42].equals(getCountryCode());
        }
        if (values == null) {
            return isAllowed;
        }
        if (isAllowed) {
            return true;
        }
        isAllowed = false;
        return isAllowed;
    }

    public String getWikidServerCode2() {
        return getServerConfig().getWikidServerCode();
    }

    public String getCountryCode() {
        return (String) syncSettings.get(strings[43]);
    }

    public String getAuthToken() {
        return (String) syncSettings.get(strings[48]);
    }

    public String getVersion() {
        return (String) syncSettings.get(strings[12]);
    }

    public boolean isPlatformSupported() {
        String[] messages = getSharedStrings();
        // With shared strings set, the result is true only when Platform reports support and MSB
        // mode is off; MSB mode always gives false.
        boolean supported = Platform.isSupported();
        if (messages != null) {
            if (supported == false) {
                boolean flag = false;
                return flag;
            }
            supported = isMsbMode2();
        }
        if (messages == null) {
            return supported;
        }
        if (supported == false) {
            return true;
        }
        supported = false;
        return supported;
    }

    public boolean isForceLocalLogin2() {
        // With shared strings set, MSB mode always forces local login, and otherwise the server
        // config's flag decides. With them null, only the MSB flag is returned.
        String[] values = getSharedStrings();
        boolean isForce = isMsbMode2();
        if (values != null) {
            if (isForce == false) {
                isForce = getServerConfig().isForceLocalLogin();
                if (values == null) {
                    return isForce;
                }
                if (isForce != false) {
                    isForce = true;
                }
            } else {
                isForce = true;
            }
        }
        return isForce;
    }

    public boolean isMsbMode2() {
        return getBoolean(strings[13], false);
    }

    public boolean isLoggingEnabled() {
        return getBoolean(strings[23], true);
    }

    public String getDeviceId() {
        return (String) syncSettings.get(strings[26]);
    }

    public List getPluginList() {
        return (List) syncSettings.get(strings[54]);
    }

    public boolean isTestMode() {
        return getBoolean(strings[2], false);
    }

    /**
     * Synchronizes on this object, which is a different lock from the one the synchronized map
     * uses internally. When no map is stored, it creates an empty HashMap, stores it and returns
     * it. The returned map itself is not synchronized.
     */
    public synchronized Map getExtraParams() {
        String[] strs = getSharedStrings();
        Map params = syncSettings;
        String val = strings[47];
        Map mymap = (Map) params.get(val);
        Map map1 = mymap;
        if (strs != null) {
            if (mymap == null) {
                mymap = new HashMap();
                syncSettings.put(strings[9], mymap);
            }
            map1 = mymap;
        }
        return map1;
    }

    /**
     * Same lookup-or-create pattern as getExtraParams, for the header map.
     */
    public synchronized Map getHeaders() {
        String[] strs = getSharedStrings();
        Map headers = syncSettings;
        String key = strings[33];
        Map mymap = (Map) headers.get(key);
        Map map1 = mymap;
        if (strs != null) {
            if (mymap == null) {
                mymap = new HashMap();
                syncSettings.put(strings[8], mymap);
            }
            map1 = mymap;
        }
        return map1;
    }

    /**
     * Same lookup-or-create pattern as getExtraParams, for the cookie map.
     */
    public synchronized Map getCookies() {
        String[] strValues = getSharedStrings();
        Map cookies = syncSettings;
        String cookieStr = strings[32];
        Map mymap = (Map) cookies.get(cookieStr);
        Map map1 = mymap;
        if (strValues != null) {
            if (mymap == null) {
                mymap = new HashMap();
                syncSettings.put(strings[11], mymap);
            }
            map1 = mymap;
        }
        return map1;
    }

    /**
     * Same lookup-or-create pattern as getExtraParams, for the attribute map.
     */
    public synchronized Map getAttributes() {
        String[] strValues = getSharedStrings();
        Map settings = syncSettings;
        String val = strings[17];
        Map mymap = (Map) settings.get(val);
        Map map1 = mymap;
        if (strValues != null) {
            if (mymap == null) {
                mymap = new HashMap();
                syncSettings.put(strings[7], mymap);
            }
            map1 = mymap;
        }
        return map1;
    }

    public String dumpSettings() {
        StringBuffer buf = new StringBuffer();
        String[] strValues = getSharedStrings();
        // Text appended after each entry, read from the system property named by table entry 52.
        String line = System.getProperty(strings[52]);
        // Produces one line per entry as key, then table entry 28, then value. Keys must be
        // Strings or the cast throws. With shared strings null, the loop stops after the first
        // entry.
        for (Iterator entries = syncSettings.entrySet().iterator(); entries.hasNext();) {
           Map.Entry me = (Map.Entry)entries.next();
           buf.append((String) me.getKey()).append(strings[28]).append(me.getValue()).append(line);
           if (strValues == null) {
              break;
           }
           if (strValues == null) {
              CodedException.setSharedStrings(new String[5]);
           }
        }
        return buf.toString();
    }

    /**
     * Stored values must be Booleans; the default applies only when the key is absent or maps to
     * null.
     */
    private boolean getBoolean(String name, boolean defaultValue) {
        String[] strs = getSharedStrings();
        Boolean val = (Boolean) syncSettings.get(name);
        Boolean better = val;
        if (strs != null) {
            if (val == null) {
                return defaultValue;
            }
            better = val;
        }
        return better;
    }

    /**
     * Same pattern as getBoolean, for Integer values.
     */
    private int getInt(String name, int defaultValue) {
        String[] strs = getSharedStrings();
        Integer val = (Integer) syncSettings.get(name);
        Integer best = val;
        if (strs != null) {
            if (val == null) {
                return defaultValue;
            }
            best = val;
        }
        return best;
    }

    /**
     * Static, so it is shared by all instances; setting it to null changes the outcome of most
     * getters above.
     */
    private static String[] sharedStrings;

    public static void setSharedStrings(String[] strings) {
        sharedStrings = strings;
    }

    public static String[] getSharedStrings() {
        return sharedStrings;
    }

    static {
        // Receives one entry per decoded chunk from both blocks; strIdx is the next free slot.
        String[] decodedStr = new String[61];
        int strIdx = 0;
        // Makes the shared strings non-null before any instance exists, so the normal branches of
        // the getters apply by default.
        setSharedStrings(new String[1]);

        // first block: length-prefixed chunks, each char xored with 29 and a rotating key
        String baseStr = "";
        int baseLength = baseStr.length();
        // Length of the first chunk. The char that follows each chunk holds the length of the next
        // one.
        char c = 8;
        // Starts at -1 so that the increment at the top of the loop lands on the first chunk's
        // start.
        int modVal = -1;
        while (true) {
            // Skips the length char, if any. For example, with an 8-char first chunk, the offset
            // becomes 8 after the chunk, the char at 8 gives the next length n, and this increment
            // moves to 9, so the next chunk is 9 to 9+n.
            modVal++;
            char[] chars = baseStr.substring(modVal, modVal + c).toCharArray();
            for (int chrIdx = 0; chrIdx < chars.length; chrIdx++) {
                int xorVal;
                switch (chrIdx % 7) {
                case 0:
                    xorVal = 69;
                    break;
                case 1:
                    xorVal = 113;
                    break;
                case 2:
                    xorVal = 28;
                    break;
                case 3:
                    xorVal = 82;
                    break;
                case 4:
                    xorVal = 12;
                    break;
                case 5:
                    xorVal = 64;
                    break;
                default:
                    xorVal = 28;
                    break;
                }
                // Each char is XORed with the block constant combined with a key chosen by its
                // position modulo 7. XOR with the same value is self-inverse, so this one step
                // reverses the encoding.
                chars[chrIdx] = (char) (chars[chrIdx] ^ (29 ^ xorVal));
            }
            // Interned so that equal keys share one String instance.
            decodedStr[strIdx++] = new String(chars).intern();
            // Moves past the chunk; the loop ends once the offset reaches the block length.
            if ((modVal += c) < baseLength) {
                c = baseStr.charAt(modVal);
                continue;
            }
            break;
        }

        // second block: same scheme, chunks xored with 121
        String secondStr = "";
        int secondLength = secondStr.length();
        // Length of the first chunk of the second block; its entries follow those of the first
        // block in the table.
        char secondLen = 5;
        int strOffset = -1;
        while (true) {
            strOffset++;
            char[] chars = secondStr.substring(strOffset, strOffset + secondLen).toCharArray();
            for (int chrIdx = 0; chrIdx < chars.length; chrIdx++) {
                int xorVal;
                switch (chrIdx % 7) {
                case 0:
                    xorVal = 69;
                    break;
                case 1:
                    xorVal = 113;
                    break;
                case 2:
                    xorVal = 28;
                    break;
                case 3:
                    xorVal = 82;
                    break;
                case 4:
                    xorVal = 12;
                    break;
                case 5:
                    xorVal = 64;
                    break;
                default:
                    xorVal = 28;
                    break;
                }
                // Same position keys as the first block, combined with 121 instead of 29.
                chars[chrIdx] = (char) (chars[chrIdx] ^ (121 ^ xorVal));
            }
            decodedStr[strIdx++] = new String(chars).intern();
            if ((strOffset += secondLen) < secondLength) {
                secondLen = secondStr.charAt(strOffset);
                continue;
            }
            break;
        }

        // Publishes the finished table; the key constants below are assigned from fixed slots of
        // it.
        strings = decodedStr;
        retryKey = strings[20];
        timeoutKey = strings[18];
        fallbackKey = strings[19];
        serverUrlKey = strings[0];
        forceLoginKey = strings[45];
        tokenKey = strings[14];
        hostKey = strings[6];
        wikidKey = strings[49];
        locationKey = strings[34];
        versionKey = strings[7];
        headerKey = strings[21];
        quaternaryHostKey = strings[57];
        licenseKey = strings[1];
        deviceIdKey = strings[24];
        sessionKey = strings[41];
        autoUpdateKey = strings[55];
        cookiesKey = strings[58];
        primaryHostKey = strings[22];
        pluginKey = strings[25];
        regionKey = strings[3];
        attributeKey = strings[9];
        extraKey = strings[53];
        authKey = strings[39];
        productKey = strings[46];
        loggingKey = strings[51];
        bankKey = strings[38];
        credentialKey = strings[30];
        cacheKey = strings[40];
        lastUpdateKey = strings[8];
        cookieKey = strings[11];
    }
}
