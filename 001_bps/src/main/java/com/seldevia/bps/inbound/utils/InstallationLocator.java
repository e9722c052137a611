package com.seldevia.bps.inbound.utils;

import com.seldevia.fc.common.DfLogger;

import java.io.File;

/**
 * Resolves the name of an inbound configuration (for example "bps") to its file: the file
 * "&lt;name&gt;.xml" in the directory named by the system property {@value #CONFIG_DIR_PROPERTY}.
 */
public class InstallationLocator
{
	public static final String CONFIG_DIR_PROPERTY = "bps.config.dir";

	private InstallationLocator()
	{
	}

	/**
	 * @param name the configuration name
	 * @return the configuration file, or null if it is not found
	 */
	public static File getConfig(String name)
	{
		String configDir = System.getProperty(CONFIG_DIR_PROPERTY);
		if (configDir == null)
		{
			DfLogger.error(InstallationLocator.class,
					"System property {0} (the directory of the configuration files) is not set",
					new String[] { CONFIG_DIR_PROPERTY }, null);
			return null;
		}
		File configFile = new File(configDir, name + ".xml");
		return configFile.isFile() ? configFile : null;
	}
}
