/*
 * Builds a jar holding only the VersionUtils class file, plus a manifest with Build-Version and
 * Implementation-Version. It then loads the class again from that jar and checks what
 * getVersionFromManifestFile returns for build and for implementation. The same class as loaded by
 * the test's own class loader is expected to give null.
 */
package com.seldevia.bps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * The versions in the manifest of the jar that a class was loaded from.
 */
public class VersionUtilsTest {

	@Test
	public void readsTheVersionsFromTheManifestOfTheClassesJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Build-Version", "7.3.0.120");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "7.3");
		File jar = new File("target/versioned.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		// The entry name is the class name with slashes and a .class suffix, the resource path a
		// class loader looks up.
		String entry = VersionUtils.class.getName().replace('.', '/') + ".class";
		out.putNextEntry(new JarEntry(entry));
		InputStream in = VersionUtils.class.getClassLoader().getResourceAsStream(entry);
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		out.close();

		// With a null parent the loader does not delegate to the application class path. loadClass
		// therefore defines VersionUtils from the jar instead of returning the copy already
		// loaded.
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
		Class<?> fromJar = loader.loadClass(VersionUtils.class.getName());
		assertEquals("7.3.0.120", VersionUtils.getVersionFromManifestFile(fromJar, "build"));
		assertEquals("7.3", VersionUtils.getVersionFromManifestFile(fromJar, "implementation"));
		loader.close();
		// a class from a folder of classes has no manifest
		assertNull(VersionUtils.getVersionFromManifestFile(VersionUtils.class, "build"));
	}
}
