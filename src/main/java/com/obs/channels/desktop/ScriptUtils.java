package com.obs.channels.desktop;

/**
 * Loads the plugin a service carries (getPluginScript): the bytes of a compiled plugin class.
 */
public final class ScriptUtils {

    private ScriptUtils() {
    }

    /** Defines the plugin class in a loader of its own, below the client's loader. */
    public static Class loadPlugin(final byte[] pluginScript) {
        return new ClassLoader(ScriptUtils.class.getClassLoader()) {
            Class define() {
                return defineClass(null, pluginScript, 0, pluginScript.length);
            }
        }.define();
    }
}
