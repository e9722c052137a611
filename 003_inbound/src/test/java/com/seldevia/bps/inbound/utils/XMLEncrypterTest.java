/*
 * Writes a configuration with one clear and one already-encrypted password, names the file in the
 * system property bps_template_xml_path, runs XMLEncrypter.main and parses the file again to check
 * both passwords.
 */
package com.seldevia.bps.inbound.utils;

import static org.junit.Assert.assertEquals;

import com.seldevia.bps.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLEncrypter, run as a program, encrypts the clear passwords of the file that its system
 * property names and leaves the encrypted ones as they are.
 */
public class XMLEncrypterTest
{
	@Test
	public void mainEncryptsTheFileNamedByItsProperty() throws Exception
	{
		// Encrypted up front, so after the run the second password's text can be compared verbatim
		// to show it was left untouched.
		String encrypted = PasswordEncryptor.getInstance().encrypt("second");
		File file = new File("target/XMLEncrypterTest.xml");
		Files.write(file.toPath(), ("<config><connections>"
				+ "<docbase-connection><password>first</password></docbase-connection>"
				+ "<docbase-connection><password encrypted=\"true\">" + encrypted + "</password></docbase-connection>"
				+ "</connections></config>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("bps_template_xml_path", file.getPath());

		XMLEncrypter.main(new String[0]);

		// The stream is closed once parsing is done, before the assertions.
		InputStream is = new FileInputStream(file);
		NodeList passwords = XMLUtils.parse(is).getElementsByTagName("password");
		is.close();
		Element first = (Element) passwords.item(0);
		assertEquals("true", first.getAttribute("encrypted"));
		// Checked by decrypting, so the test does not depend on the exact ciphertext the encryptor
		// produces.
		assertEquals("first", PasswordEncryptor.getInstance().decrypt(first.getTextContent()));
		assertEquals(encrypted, passwords.item(1).getTextContent());
	}
}
