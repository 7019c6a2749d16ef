package com.obs.desktopclient.proxy;

import com.btr.proxy.search.ProxySearch;
import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.utils.Logger;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains several proxy utilities
 *
 */

public final class ProxyUtils {

    /**
     * Static utility class; the constructor is private so it can't be instantiated.
     */
    private static Logger LOG = new Logger(ProxyUtils.class.getName());

    /**
     * Attempt to parse a string containing a semicolon or comma separated list of proxies and
     * return the entry for the given protocol.
     *
     * @param protocol The protocol to use ("http" or "https")
     * @param proxyList The separated list of proxies, with entries of the form protocol=host:port
     * @return The parsed proxy settings, or <b>null</b> if no entry for the protocol was found.
     */
    @Deprecated
    public static ProxySettings parseProxySettings(String protocol, String proxyList)
    {
        ProxySettings result = null;

        // Only the first "<protocol>=" occurrence in the list is used, and its position in the
        // list doesn't matter.
        String key = protocol + "=";
        int keyIndex = proxyList.indexOf(key);
        
        if (keyIndex != -1)
        {
        	// The host runs from just after '=' to the first ':' after the key. Example: for
        	// "http=proxy:8080;https=sec:443" and "https", host is "sec" and port is 443.
        	int portIndex = proxyList.indexOf(":", keyIndex);
        	if (portIndex == -1)
        	    return result;
            String host = proxyList.substring(
                    keyIndex + key.length(),
                    portIndex);
            // a host that runs into the next entry means this entry has no port
            if (host.indexOf(';') != -1 || host.indexOf(',') != -1)
                return result;
            
            
            int portEnd         = -1;
            // The port ends at the nearer of ';' or ',' after the colon, or at the end of the
            // string when neither follows.
            int semicolonIndex  = proxyList.indexOf(";", portIndex);
            int commaIndex      = proxyList.indexOf(",", portIndex);
            
            if (semicolonIndex != -1 && commaIndex != -1)
            	portEnd = Math.min(semicolonIndex, commaIndex);
            else if (semicolonIndex != -1)
            	portEnd = semicolonIndex;
            else if (commaIndex != -1)
            	portEnd = commaIndex;
            else
            	portEnd = proxyList.length();
            

            if (portEnd != -1)
            {
            	// port is present
            	String port = proxyList.substring(portIndex + 1, portEnd);
                result = new ProxySettings();
                result.setProxyEnabled(true);
                result.setProxyHost(host);
                // A non-numeric port makes parseInt throw NumberFormatException to the caller.
                result.setProxyPort(Integer.parseInt(port));
                
                LOG.info("Parsed proxy settings: " + result.toString());
            }
        }
        
        return result;
    }

    /**
     * Retrieves proxy settings (if present) from the system properties
     * &lt;protocol&gt;.proxyHost and &lt;protocol&gt;.proxyPort.
     *
     * @param protocol The protocol to get proxy settings for (e.g. http, https, etc)
     * @return The proxy settings, or <b>null</b> if not set.
     */
    @Deprecated
    public static ProxySettings getSystemPropertiesProxySettings(String protocol)
    {

        String hostProp = protocol + ".proxyHost";
        String portProp = protocol + ".proxyPort";

        // Check for existing settings
        String existingHost = System.getProperty(hostProp);
        String existingPort = System.getProperty(portProp);

        // Both properties must be set and non-blank after trimming; if only one is set, no
        // settings are returned.
        if (existingHost != null && existingPort != null &&
            existingHost.trim().length() > 0 && existingPort.trim().length() > 0)
        {
            ProxySettings proxySettings = new ProxySettings();
            proxySettings.setProxyEnabled(true);
            proxySettings.setProxyHost(existingHost);
            proxySettings.setProxyPort(Integer.valueOf(existingPort.trim()));

            return proxySettings;
        }

        else return null;
    }


    /**
     * Retrieves system proxy settings (if present) from the
     * proxy selector for the given server.
     *
     * @return The detected proxy settings; empty if none were found.
     */
    public static List getSystemProxySettings(String serverUri)
    {
    	// This list is always returned and is never null. It stays empty when nothing is detected
    	// or detection fails.
    	List result = new ArrayList();
    	
        try {

            URI uri = new URI(serverUri);

            // strip the path
            uri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);

            Object proxySelector = null;
    		try {
    			// vole is optional
    			Class.forName("com.btr.proxy.search.ProxySearch");
    			proxySelector = getVolProxySelector();
    		}
    		catch (Throwable ex)
    		{
    			LOG.warn("Unable to detect vole system proxies.", ex);
    		}

    		// This fallback also applies when vole returns no selector.
    		if (proxySelector == null)
    		{
    			Class proxySelectorClass = Class.forName("java.net.ProxySelector");
    			proxySelector = proxySelectorClass.getMethod("getDefault").invoke(null);
    		}

	    	// select returns java.net.Proxy entries for the URI.
	    	List proxies = (List) proxySelector.getClass().
	    			getMethod("select", new Class[] { URI.class }).invoke(proxySelector, new Object[] { uri });

			Iterator iter = proxies.iterator();
			while (iter.hasNext())
			{
	    		Object proxy = iter.next();
	    	    LOG.info("Detected proxy: " + proxy);

	    		Class proxyClass = Class.forName("java.net.Proxy");
	    		// address() is null for DIRECT entries, so those are skipped and only real proxies
	    		// are added.
	    		InetSocketAddress inetAddr = (InetSocketAddress) proxyClass.getMethod("address").invoke(proxy);

	    		if (inetAddr != null)
	    		{
	    			ProxySettings proxySettings = new ProxySettings();
	    			proxySettings.setSystem(true);
	    			proxySettings.setProxyEnabled(true);
	    			proxySettings.setProxyHost(inetAddr.getHostName());
	    			proxySettings.setProxyPort(inetAddr.getPort());

	    			LOG.info("Detected via proxy selector: " + proxySettings.toString());

	    			result.add(proxySettings);
	    		}
			}

        }
        catch (ClassNotFoundException ex)
        {
        	// proxy selector classes unavailable
        }

        catch (Throwable ex)
        {
        	// Any other failure is logged, and the entries added before it are still returned.
        	LOG.error("Error detecting system proxies: " + ex.getMessage(), ex);
        }

    	return result;
    }

    public static Object getVolProxySelector()
    {
		// Strategies are consulted in the order added: operating system, then browser, then Java
		// system properties.
		ProxySearch s = new ProxySearch();
		s.addStrategy( ProxySearch.Strategy.OS_DEFAULT );
		s.addStrategy( ProxySearch.Strategy.BROWSER );
		s.addStrategy( ProxySearch.Strategy.JAVA );

		return s.getProxySelector();
    }

    /**
     * Tests a connection to the server through the given proxy settings.
     *
     * @return The failure reason, or <b>null</b> if the test passed.
     */
    public static String testProxy(ProxySettings proxy, DesktopChannel channel)
    {
    	String failureReason = null;;
    	// The channel's own settings are kept here so the finally block can restore them whatever
    	// the outcome.
    	ProxySettings existingProxy = channel.getProxySettings();

    	// Only DesktopChannelException becomes a failure reason; other exceptions propagate after
    	// the settings are restored.
    	try {

        	boolean result = true;
        	double response = 0.0;
        	double expected = 0.0;

        	// The server is expected to return the square root of a random number below 100. For
        	// example, 49 expects 7.0: a reply of 7.05 passes and 7.2 fails the 0.1 tolerance.
        	double number = Math.random() * 100;
    		// A null proxy tests a direct connection with proxying disabled.
    		if (proxy == null)
    		{
    			proxy = new ProxySettings();
    			proxy.setProxyEnabled(false);
    		}

    		channel.setProxySettings(proxy);
    		response = channel.test(number);
        	expected = Math.sqrt(number);

        	LOG.debug("Predicted : " + expected + ", Got: " + response);

        	result = Math.abs(expected - response) < 0.1;
        	if (!result)
        	{
        		failureReason = "Received unexpected response from server";
        	}
    	}

    	catch (DesktopChannelException ex)
    	{
    		LOG.error("Error testing proxy :" + ex.getMessageCode(), ex);

    		// Authentication failures get a dedicated message; every other code is reported as it
    		// is.
    		if (ex.getMessageCode().equals("PROXY_AUTHENTICATION_ERROR"))
    			failureReason = "Invalid proxy authentication credentials";
    		else
    			failureReason = "Error testing proxy :" + ex.getMessageCode();
    	}

    	finally
    	{
    		channel.setProxySettings(existingProxy);
    	}

    	return failureReason;
    }

	public static void initializeProxySelector()
	{
		// wire up some system properties for authentication ..
		System.setProperty("http.auth.serializeRequests", "false");
		// Stops HttpURLConnection from resending a POST after a failed attempt.
		System.setProperty("sun.net.http.retryPost", "false");

		// tell java to detect system proxies ..
		System.setProperty("java.net.useSystemProxies", "true");

		// Each call wraps whatever selector is currently the default, so a second call wraps the
		// wrapper. Afterwards getDefault(), as used by getSystemProxySettings, returns the
		// DesktopProxySelector.
		try
		{
		    Class proxySelectorClass = Class.forName("java.net.ProxySelector");
		    Object defaultSelector = proxySelectorClass.getMethod("getDefault").invoke(null);
		    proxySelectorClass.getMethod("setDefault", new Class[] { proxySelectorClass }).invoke(
		            null, new Object[] { new DesktopProxySelector(defaultSelector) });
		}

        catch (ClassNotFoundException ex)
        {
        	// proxy selector classes unavailable
        }

		catch (Exception ex)
		{
			// log and continue ..
			LOG.error("Error installing proxy selector: " + ex.getMessage(), ex);
		}
	}

	private ProxyUtils()
	{

	}
}
