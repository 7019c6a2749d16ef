/*
 * Wraps another ProxySelector and passes on its choices with every SOCKS entry removed, so callers
 * get only HTTP or direct routes, while failed connections are reported straight to the wrapped
 * selector.
 */
package com.obs.desktopclient.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DesktopProxySelector extends ProxySelector
{
	private ProxySelector _default;
	
	/**
	 * The argument must be a ProxySelector, otherwise the cast throws ClassCastException.
	 */
	public DesktopProxySelector(Object selector)
	{
		_default = (ProxySelector)selector;
	}

    public List select(URI uri)
    {
    	List proxies = _default.select(uri);
    	List returnValue = new ArrayList();
    	
    	// filter out the socks proxies
    	Iterator proxyIterator = proxies.iterator();
    	while(proxyIterator.hasNext())
    	{
    		Proxy proxy = (Proxy)proxyIterator.next();
    		// DIRECT and HTTP entries are kept in the order the wrapped selector gave them.
    		if(proxy.type() != Proxy.Type.SOCKS)
    			returnValue.add(proxy);
    	}
    	
    	// if all of the proxies were filtered out we need to return
    	// a non empty collection
    	if(returnValue.size() == 0)
    		returnValue.add(Proxy.NO_PROXY);
    	
    	return returnValue;
    }

    public void connectFailed( URI uri, SocketAddress sa, IOException ioe )
    {
    	_default.connectFailed(uri, sa, ioe);
    }
}
