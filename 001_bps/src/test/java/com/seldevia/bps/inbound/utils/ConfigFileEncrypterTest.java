/*
 * Checks that ConfigFileEncrypter encrypts the clear passwords of a configuration file in place,
 * leaves already encrypted ones alone, and does nothing more on a second run.
 * BPSInboundConfiguration then reads the same file back with the passwords in clear. setUp points
 * InstallationLocator at a directory under target before any configuration is looked up. A second
 * test checks that an unknown configuration name appears in the error of each of these entry
 * points.
 */
package com.seldevia.bps.inbound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bps.inbound.BPSInboundConfiguration;
import com.seldevia.bps.inbound.DocbaseInfo;
import com.seldevia.bps.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The passwords of a configuration file are encrypted in place once, and read back in clear.
 */
public class ConfigFileEncrypterTest
{
	private static File configDir;

	@BeforeClass
	public static void setUp()
	{
		configDir = new File("target/ConfigFileEncrypterTest");
		configDir.mkdirs();
		// Setting the property once in BeforeClass makes configuration names resolve to files in
		// this directory for every test in the class.
		System.setProperty(InstallationLocator.CONFIG_DIR_PROPERTY, configDir.getPath());
	}

	@Test
	public void encryptsClearPasswordsInPlaceAndReadsThemBack() throws Exception
	{
		// The same PasswordEncryptor produces the second password, so the file starts with one
		// entry already encrypted.
		String alreadyEncrypted = PasswordEncryptor.getInstance().encrypt("secondPwd");
		// The configuration named "two" is found as two.xml in the configuration directory.
		File file = new File(configDir, "two.xml");
		Files.write(file.toPath(), ("<config><polling_interval>5</polling_interval><connections>"
				+ "<docbase-connection><docbase>db1</docbase><user>u1</user><password>firstPwd</password></docbase-connection>"
				+ "<docbase-connection><docbase>db2</docbase><user>u2</user><password encrypted=\"true\">"
				+ alreadyEncrypted + "</password></docbase-connection>"
				+ "</connections></config>").getBytes(StandardCharsets.UTF_8));

		ConfigFileEncrypter.encryptConfigFile("two");

		NodeList passwords = passwords(file);
		Element first = (Element) passwords.item(0);
		// The clear password gains encrypted="true" and has its text replaced.
		assertEquals("true", first.getAttribute("encrypted"));
		assertNotEquals("firstPwd", first.getTextContent());
		// The entry that was already encrypted keeps its text unchanged.
		assertEquals(alreadyEncrypted, passwords.item(1).getTextContent());

		// a second run finds nothing left to encrypt and leaves the file as it is
		byte[] encryptedOnce = Files.readAllBytes(file.toPath());
		ConfigFileEncrypter.encryptConfigFile("two");
		// Comparing the whole file before and after shows that the second run is idempotent.
		assertEquals(new String(encryptedOnce, StandardCharsets.UTF_8),
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		BPSInboundConfiguration config = BPSInboundConfiguration.getInstance();
		config.initializeConfigurationDocument("two");
		DocbaseInfo[] docbases = config.getDocbasesInfo();
		// The reader returns both passwords decrypted, with the docbases in file order.
		assertEquals("firstPwd", docbases[0].getPassword());
		assertEquals("secondPwd", docbases[1].getPassword());
		assertEquals("u2", docbases[1].getUserName());
	}

	@Test
	public void missingConfigurationNameIsReported() throws Exception
	{
		// getConfig returns null for an unknown name, while the two calls below raise exceptions
		// whose messages contain that name.
		assertNull(InstallationLocator.getConfig("nosuch"));
		try
		{
			ConfigFileEncrypter.encryptConfigFile("nosuch");
			fail("a missing configuration must be reported");
		}
		catch (FileNotFoundException e)
		{
			assertTrue(e.getMessage().contains("nosuch"));
		}
		try
		{
			BPSInboundConfiguration.getInstance().initializeConfigurationDocument("nosuch");
			fail("a missing configuration must be reported");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("nosuch"));
		}
	}

	private static NodeList passwords(File file) throws Exception
	{
		InputStream is = new FileInputStream(file);
		try
		{
			// The XPath is the one the configuration reader uses for docbases, extended with
			// /password, so the test inspects the elements the reader uses.
			return XMLUtils.getElements(XMLUtils.parse(is), BPSInboundConfiguration.DOCBASES_XPATH_EXPRESSION + "/password");
		}
		finally
		{
			// The stream is closed in finally even when parsing fails.
			is.close();
		}
	}
}
