package com.seldevia.bps.inbound.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible cipher of the passwords in the inbound configuration file: AES with a fixed key,
 * a random initialisation vector in front of the cipher text, all Base64 encoded.
 */
public class PasswordEncryptor
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"bps-inbound-conf".getBytes(StandardCharsets.UTF_8), "AES");

	private static final int IV_LENGTH = 16;

	private static final PasswordEncryptor _instance = new PasswordEncryptor();

	private final SecureRandom random = new SecureRandom();

	private PasswordEncryptor()
	{
	}

	public static PasswordEncryptor getInstance()
	{
		return _instance;
	}

	public String encrypt(String clearText)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Could not encrypt the password", e);
		}
	}

	public String decrypt(String encryptedText)
	{
		try
		{
			byte[] data = Base64.getDecoder().decode(encryptedText.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH),
					StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Could not decrypt the password", e);
		}
	}
}
