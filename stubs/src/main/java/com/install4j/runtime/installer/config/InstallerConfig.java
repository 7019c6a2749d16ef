/*
 * Stand-in for the installer runtime's com.install4j.runtime.installer.config.InstallerConfig (not
 * served by any registry): the settings an installer leaves in the installation, read from a
 * properties file (i4jparams.conf in the installation's .install4j folder). Its keys are
 * applicationVersion, mediaSetId and, for each compiler variable NAME, compilerVariable.NAME.
 */
package com.install4j.runtime.installer.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InstallerConfig {
    private static final String COMPILER_VARIABLE = "compilerVariable.";

    private final Properties _properties;

    private final Map<String, String> _compilerVariables = new HashMap<String, String>();

    private InstallerConfig(Properties properties) {
        _properties = properties;
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(COMPILER_VARIABLE)) {
                _compilerVariables.put(key.substring(COMPILER_VARIABLE.length()), properties.getProperty(key));
            }
        }
    }

    /** The config of the installer running in this JVM: none, as the program runs here without one. */
    public static InstallerConfig getCurrentInstance() {
        return null;
    }

    public static InstallerConfig getGeneralConfigFromFile(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return new InstallerConfig(properties);
    }

    public String getApplicationVersion() {
        return _properties.getProperty("applicationVersion");
    }

    public String getMediaSetId() {
        return _properties.getProperty("mediaSetId");
    }

    public Map<String, String> getCompilerVariables() {
        return _compilerVariables;
    }
}
