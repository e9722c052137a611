package com.seldevia.bps.inbound.utils;

import com.seldevia.bps.inbound.BPSInboundConfiguration;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Encrypts the passwords of a named inbound configuration file in place.
 */
public class ConfigFileEncrypter
{
	private static final String[] PASSWORD_XPATHS = new String[] {
			BPSInboundConfiguration.DOCBASES_XPATH_EXPRESSION + "/" + BPSInboundConfiguration.PASSWORD };

	private ConfigFileEncrypter()
	{
	}

	/**
	 * Encrypts every docbase connection password of the configuration that is not marked
	 * encrypted="true" yet.
	 * 
	 * @param configName the configuration name, resolved by InstallationLocator
	 */
	public static void encryptConfigFile(String configName) throws Exception
	{
		File configFile = InstallationLocator.getConfig(configName);
		if (configFile == null)
		{
			throw new FileNotFoundException("Error in finding BPS Inbound Configuration File - "
					+ configName);
		}
		XMLEncrypter.encryptConfig(configFile, PASSWORD_XPATHS);
	}
}
