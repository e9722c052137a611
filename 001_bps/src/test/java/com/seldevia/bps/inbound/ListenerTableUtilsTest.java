/*
 * Checks ListenerTableUtils against a docbase that is emptied before each test. installProcess
 * saves two activities, builds and installs a process from them, and returns the id of the one
 * given a receive subtype. The tests then call addListenerEntryToTableIfNotExists to fill the
 * table, and read rows back or claim them for instance names. setUp opens the session that every
 * call uses, and tearDown releases it.
 */
package com.seldevia.bps.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * The listener table over a docbase of the stand-in: rows for the receive activities of
 * installed processes, and which instance runs each listener.
 */
public class ListenerTableUtilsTest {
	@Rule
	public TestName test = new TestName();

	private IDfSessionManager manager;
	private IDfSession session;

	/** A new, empty docbase per test. */
	@Before
	public void setUp() throws Exception {
		// Naming the docbase after the test method gives each test its own database file, so no
		// rows carry over between tests.
		String docbase = "ListenerTableUtilsTest_" + test.getMethodName();
		// The database file under the docbase.dir property is deleted so the session below starts
		// empty; delete just returns false when the file is absent.
		new File(System.getProperty("docbase.dir"), docbase + ".mv.db").delete();
		manager = new SessionManager();
		// The login identity is registered for this docbase before the session to it is requested.
		manager.setIdentity(docbase, new DfLoginInfo("tester", "secret"));
		session = manager.newSession(docbase);
	}

	@After
	public void tearDown() {
		manager.release(session);
	}

	/** An installed process with a receive activity of the subtype and an ordinary activity; the receive activity's id. */
	private String installProcess(String name, int receiveSubtype) throws Exception {
		// Only this activity gets a subtype; the Work activity keeps its default, so the tests can
		// tell that it never gets a row.
		IDfActivityEx receive = (IDfActivityEx) session.newObject("dm_activity");
		receive.setObjectName(name + "Receive");
		receive.setExecSubtype(receiveSubtype);
		receive.save();
		IDfActivityEx work = (IDfActivityEx) session.newObject("dm_activity");
		work.setObjectName(name + "Work");
		work.save();
		IDfProcessEx process = (IDfProcessEx) session.newObject("dm_process");
		process.setObjectName(name);
		// The receive activity is the process's "begin" activity and the ordinary one its "end"
		// activity.
		process.addActivity(receive.getObjectName(), receive.getObjectId(), "begin", 1);
		process.addActivity(work.getObjectName(), work.getObjectId(), "end", 1);
		process.save();
		process.install(true, false);
		// The listener sets returned by ListenerTableUtils contain this id string, so the tests
		// compare against it directly.
		return receive.getObjectId().getId();
	}

	@Test
	public void addsMissingRowsForReceiveActivitiesOnly() throws Exception {
		String initiate = installProcess("P1", 2);
		ListenerTableUtils.addListenerEntryToTableIfNotExists(session);
		// Exactly one row exists after the first pass, for P1Receive, and none for P1Work.
		assertEquals(Collections.singleton(initiate), ListenerTableUtils.getAllListeners(session));

		String step = installProcess("P2", 1);
		ListenerTableUtils.setActiveInstance(session, "A", initiate);
		// The second pass runs after A has claimed P1's row.
		ListenerTableUtils.addListenerEntryToTableIfNotExists(session);
		// Two rows in total means P2Receive was added, P1's row was not duplicated, and neither
		// Work activity got a row.
		assertEquals(2, ListenerTableUtils.getAllListeners(session).size());
		assertTrue(ListenerTableUtils.getAllListeners(session).contains(step));
		// the existing row is left as it was
		assertEquals(Collections.singleton(initiate), ListenerTableUtils.getAllActiveListeners(session, "A"));
	}

	@Test
	public void setsAndClearsTheActiveInstance() throws Exception {
		String activity = installProcess("P3", 2);
		ListenerTableUtils.addListenerEntryToTableIfNotExists(session);

		// The claim reports true when it takes a free row.
		assertTrue(ListenerTableUtils.setActiveInstance(session, "A", activity));
		assertEquals(Collections.singleton(activity), ListenerTableUtils.getAllActiveListeners(session, "A"));
		// another instance cannot claim a row that A holds
		assertFalse(ListenerTableUtils.setActiveInstance(session, "B", activity));
		// getOtherInstances, asked by B, names A, the instance that holds a row.
		assertEquals(Collections.singletonList("A"), ListenerTableUtils.getOtherInstances(session, "B"));

		// only the owner releases it
		ListenerTableUtils.setActiveInstanceToEmpty(session, "B", activity);
		assertEquals(Collections.singleton(activity), ListenerTableUtils.getAllActiveListeners(session, "A"));
		ListenerTableUtils.setActiveInstanceToEmpty(session, "A", activity);
		assertTrue(ListenerTableUtils.getAllActiveListeners(session, "A").isEmpty());
		// Once A has released the row, B's claim succeeds.
		assertTrue(ListenerTableUtils.setActiveInstance(session, "B", activity));
		assertEquals(Collections.singleton(activity), ListenerTableUtils.getAllActiveListeners(session, "B"));
	}
}
