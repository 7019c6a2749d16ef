/*
 * Stand-in for com.btr.proxy.search.ProxySearch, the proxy search library under its old package
 * name. The served proxy-vole (com.github.markusbernhardt.proxy) does the search: this class hands
 * the strategies and the search on to it.
 */
package com.btr.proxy.search;

import java.net.ProxySelector;

public class ProxySearch {

    public enum Strategy {
        OS_DEFAULT, BROWSER, JAVA
    }

    private final com.github.markusbernhardt.proxy.ProxySearch _search = new com.github.markusbernhardt.proxy.ProxySearch();

    public void addStrategy(Strategy strategy) {
        _search.addStrategy(com.github.markusbernhardt.proxy.ProxySearch.Strategy.valueOf(strategy.name()));
    }

    /** The selector of the first strategy that finds a proxy setting, or null when none does. */
    public ProxySelector getProxySelector() {
        return _search.getProxySelector();
    }
}
