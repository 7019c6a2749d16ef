/*
 * Stand-in for the installer runtime's com.install4j.api.windows.SpecialFolder (not served by any
 * registry): the Windows special folders this project asks for.
 */
package com.install4j.api.windows;

public enum SpecialFolder {
    APPDATA
}
