/*
 * Supplies a map of settings whose key and value types are left open.
 */
package com.obs.desktopclient;

import java.util.Map;

public interface PropertiesSource
{
    Map getSettings();
}
