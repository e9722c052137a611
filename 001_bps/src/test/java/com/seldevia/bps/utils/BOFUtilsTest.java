/*
 * Deploys modules with BOFModuleManager into a fresh docbase, then checks what
 * BOFUtils.getModuleNames returns. Called with an interface name, it must list only the modules
 * implementing that interface; called without one, it must list all modules. Each test opens its
 * session in setUp and releases it in tearDown.
 */
package com.seldevia.bps.utils;

import static org.junit.Assert.assertArrayEquals;

import com.seldevia.bps.utils.anttasks.BOFModuleManager;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The modules of a docbase of the stand-in, deployed the way the module Ant tasks deploy them.
 */
public class BOFUtilsTest {
	private static final String DOCBASE = "BOFUtilsTest";
	private static final String LISTENER = "com.seldevia.bps.inbound.Listener";

	private IDfSessionManager manager;
	private IDfSession session;

	@Before
	public void setUp() throws Exception {
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
		manager = new SessionManager();
		manager.setIdentity(DOCBASE, new DfLoginInfo("tester", "secret"));
		session = manager.newSession(DOCBASE);
	}

	@After
	public void tearDown() {
		manager.release(session);
	}

	/**
	 * The one jar is passed as the only implementation jar, and every other file and string array
	 * is empty.
	 */
	private void deploy(String name, String interfaceName, File jar) throws Exception {
		BOFModuleManager.createStandardBOFModule(session, name, "example." + name, interfaceName,
				new File[0], new File[] { jar }, new String[0], new File[0], false);
	}

	@Test
	public void listsTheModulesImplementingAnInterface() throws Exception {
		File jar = new File(System.getProperty("docbase.dir"), "impl.jar");
		// An empty jar is enough here, since the test looks only at which modules are registered.
		new JarOutputStream(new FileOutputStream(jar)).close();
		deploy("HTTPInboundRuntimeModule", LISTENER, jar);
		deploy("OtherModule", "example.Other", jar);
		// deploying again replaces the module
		deploy("HTTPInboundRuntimeModule", LISTENER, jar);

		// Filtering by LISTENER must give one name, and the unfiltered call must give both in name
		// order. The second deploy of the same module must not add another entry.
		assertArrayEquals(new String[] { "HTTPInboundRuntimeModule" }, BOFUtils.getModuleNames(session, LISTENER));
		assertArrayEquals(new String[] { "HTTPInboundRuntimeModule", "OtherModule" }, BOFUtils.getModuleNames(session));
	}
}
