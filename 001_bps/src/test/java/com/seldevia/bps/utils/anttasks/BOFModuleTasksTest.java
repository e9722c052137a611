/*
 * Runs targets of modules.xml, a build file found next to this class, in a new Ant Project each
 * time. The project gets user properties for the docbase, an interface jar with Service, an
 * implementation jar with ExampleService, and a notes file. The deploy test deploys twice, then
 * checks the module registry and the module folder. It then undeploys and checks that nothing is
 * left, including a folder added by hand. The other test runs a target without the docbase and
 * expects the build to fail.
 */
package com.seldevia.bps.utils.anttasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bps.outbound.ExampleService;
import com.seldevia.bps.outbound.Service;
import com.seldevia.bps.utils.BOFUtils;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module tasks, run by Ant from a build file that defines them with taskdef: a module is
 * deployed into /System/Modules/&lt;name&gt; and deleted again.
 */
public class BOFModuleTasksTest {
	private static final String DOCBASE = "BOFModuleTasksTest";

	private static final String MODULE = "/System/Modules/ExampleRuntimeModule";

	@BeforeClass
	public static void newDocbase() {
		// The file is deleted once for the whole class, so both tests use the same docbase.
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
	}

	/** A jar of the classes whose names start with one of the class names. */
	private static File jar(String name, Class<?>... classes) throws Exception {
		File jar = new File("target", name);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (Class<?> c : classes) {
			// new File(URI) accepts only a file URI, so this works only when the class is loaded
			// from a class folder, not from a jar.
			File folder = new File(c.getResource(c.getSimpleName() + ".class").toURI()).getParentFile();
			for (File file : folder.listFiles()) {
				// The '.' or '$' after the simple name admits Service.class and Service$1.class
				// but not a class such as ServiceHelper.
				if (file.getName().startsWith(c.getSimpleName() + ".") || file.getName().startsWith(c.getSimpleName() + "$")) {
					String entry = c.getPackage().getName().replace('.', '/') + "/" + file.getName();
					out.putNextEntry(new JarEntry(entry));
					InputStream in = c.getResourceAsStream(file.getName());
					for (int b; (b = in.read()) >= 0;) {
						out.write(b);
					}
					in.close();
				}
			}
		}
		out.close();
		return jar;
	}

	private static void ant(String target) throws Exception {
		Project project = new Project();
		project.init();
		project.setUserProperty("docbase", DOCBASE);
		// Both jars and the notes file are rebuilt on every call, before the build file is read.
		project.setUserProperty("interface.jar", jar("example-api.jar", Service.class).getAbsolutePath());
		project.setUserProperty("implementation.jar", jar("example-impl.jar", ExampleService.class).getAbsolutePath());
		File misc = new File("target/example-notes.txt");
		FileWriter writer = new FileWriter(misc);
		writer.write("notes");
		writer.close();
		project.setUserProperty("misc.file", misc.getAbsolutePath());
		// configureProject parses modules.xml after the user properties are set, so they are
		// defined when the file refers to them.
		ProjectHelper.configureProject(project, new File(BOFModuleTasksTest.class.getResource("modules.xml").toURI()));
		project.executeTarget(target);
	}

	@Test
	public void deploysAModuleThatTheRegistryCreatesAndDeletesIt() throws Exception {
		ant("deploy");
		// deploying again replaces the module
		ant("deploy");

		IDfSessionManager sessionManager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		IDfSession session = sessionManager.getSession(DOCBASE);
		try {
			// Only ExampleRuntimeModule is listed for Service, and the second deploy has not added
			// a duplicate.
			assertArrayEquals(new String[] { "ExampleRuntimeModule" }, BOFUtils.getModuleNames(session, Service.class.getName()));
			assertTrue(DocbaseUtils.newModule(session, "ExampleRuntimeModule") instanceof ExampleService);
			// The module folder must hold the two jars and a Miscellaneous folder, listed in
			// object_name order.
			assertEquals("Miscellaneous example-api.jar example-impl.jar", names(session, MODULE));
			IDfSysObject notes = (IDfSysObject) session.getObjectByQualification("dm_sysobject where FOLDER('" + MODULE + "/Miscellaneous')");
			// The notes file keeps its file name and is stored with the content type crtext.
			assertEquals("example-notes.txt crtext", notes.getObjectName() + " " + notes.getContentType());

			// a folder filed among the module's files goes with it
			IDfFolder extra = (IDfFolder) session.newObject("dm_folder");
			extra.setObjectName("Extra");
			extra.link(MODULE + "/Miscellaneous");
			extra.save();
			ant("undeploy");
			// After undeploy the registry must be empty, and both the module folder and its
			// Miscellaneous folder must list nothing, the Extra folder included.
			assertEquals(0, BOFUtils.getModuleNames(session).length);
			assertEquals("", names(session, MODULE));
			assertEquals("", names(session, MODULE + "/Miscellaneous"));
		} finally {
			sessionManager.release(session);
		}
	}

	@Test
	public void failsTheBuildWithoutDocbaseInfo() throws Exception {
		try {
			ant("deploy-without-docbase");
			fail("the module was deployed without a docbase");
		} catch (BuildException expected) {
			// Ant reports the failure as a BuildException whose cause is the NullPointerException
			// raised without docbase info.
			assertTrue(expected.getCause() instanceof NullPointerException);
		}
	}

	private static String names(IDfSession session, String folder) throws Exception {
		StringBuilder names = new StringBuilder();
		IDfCollection coll = DocbaseUtils.executeQuery(session,
				"select object_name from dm_sysobject where FOLDER('" + folder + "') order by object_name", 0);
		while (coll.next()) {
			// Names are joined with single spaces, so an empty folder gives the empty string that
			// the undeploy checks compare with.
			names.append(names.length() > 0 ? " " : "").append(coll.getString("object_name"));
		}
		coll.close();
		return names.toString();
	}
}
