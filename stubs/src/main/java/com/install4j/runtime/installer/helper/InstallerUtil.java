/*
 * Stand-in for the installer runtime's com.install4j.runtime.installer.helper.InstallerUtil (not
 * served by any registry): reads the installer settings that an installation holds in
 * .install4j/i4jparams.conf (see InstallerConfig).
 */
package com.install4j.runtime.installer.helper;

import com.install4j.runtime.installer.config.InstallerConfig;

import java.io.File;
import java.io.IOException;

public class InstallerUtil {

    public static InstallerConfig getOldApplicationConfig(File installDir) throws IOException {
        return InstallerConfig.getGeneralConfigFromFile(new File(new File(installDir, ".install4j"), "i4jparams.conf"));
    }
}
