/*
 * Runs the functions that query the repository against a docbase created fresh for this class:
 * reading a user's e-mail address, climbing the supervisor chain kept in each user's user_admin
 * attribute, and issuing login tickets. A superuser session creates the users and runs most calls;
 * a session for an ordinary user shows which ticket requests need superuser rights. Both sessions
 * are opened once before the tests and released after them.
 */
package com.seldevia.bps.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seldevia.bps.FunctionExecutor;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions that ask the repository, on a stand-in docbase whose users alice, bob and carol
 * form a supervisor chain; carol is a superuser.
 */
public class IdentityFunctionsTest {

	private static final String DOCBASE = "IdentityFunctionsTest";

	private static SessionManager manager = new SessionManager();

	private static IDfSession carol;

	private static IDfSession alice;

	@BeforeClass
	public static void createUsers() throws Exception {
		// Deleting the stored docbase file first gives each run empty user tables, so adding the
		// users cannot meet leftovers of an earlier run.
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
		manager.setIdentity(DOCBASE, new DfLoginInfo("carol", "any"));
		// The superuser's session is opened before any user exists, since it is the one that
		// creates them.
		carol = manager.newSession(DOCBASE);
		// Each user names the next in user_admin, giving the chain alice, bob, carol; the empty
		// admin of carol ends it, and privileges 16 make carol the superuser.
		addUser("alice", "alice@example.com", "bob", 0);
		addUser("bob", "bob@example.com", "carol", 0);
		addUser("carol", "carol@example.com", "", 16);
		// A second manager carries the second identity for the same docbase.
		SessionManager aliceManager = new SessionManager();
		aliceManager.setIdentity(DOCBASE, new DfLoginInfo("alice", "any"));
		alice = aliceManager.newSession(DOCBASE);
	}

	private static void addUser(String name, String address, String admin, int privileges) throws Exception {
		IDfPersistentObject user = carol.newObject("dm_user");
		user.setString("user_name", name);
		user.setString("user_address", address);
		user.setString("user_admin", admin);
		user.setInt("user_privileges", privileges);
		user.save();
	}

	@AfterClass
	public static void release() {
		manager.release(carol);
		manager.release(alice);
	}

	/**
	 * Like the helpers of the other function tests, but passing the session that the function
	 * queries.
	 */
	private static Object run(IDfSession session, String name, int ruleType, Object... values) {
		return FunctionExecutor.executeFunction(session, values, FunctionLocator.getInstance().getFunction(name), ruleType);
	}

	@Test
	public void readsEMailAddresses() {
		assertEquals("alice@example.com", run(carol, "GetEMailAddress", 2, "alice"));
		// A user that does not exist gives null in its position rather than failing the whole
		// list.
		assertEquals(Arrays.asList("bob@example.com", null), run(carol, "GetEMailAddress", 1, Arrays.asList("bob", "nobody")));
		assertNull(run(carol, "GetEMailAddress", 2, ""));
		assertThrows(IllegalArgumentException.class, () -> run(carol, "GetEMailAddress", 2, "alice", "bob"));
	}

	@Test
	public void climbsToSupervisors() throws Exception {
		assertEquals("bob", run(carol, "GetNthLevelSupervisor", 2, "alice", 1));
		assertEquals("carol", run(carol, "GetNthLevelSupervisor", 2, "alice", "2"));
		// the chain ends at carol, who has no supervisor; a user that does not exist has none
		assertEquals("carol", run(carol, "GetNthLevelSupervisor", 2, "alice", 5));
		assertEquals("nobody", run(carol, "GetNthLevelSupervisor", 2, "nobody", 1));
		// A null level climbs no steps and returns the user itself.
		assertEquals("alice", run(carol, "GetNthLevelSupervisor", 2, "alice", null));
		assertEquals(Arrays.asList("bob", "carol"), run(carol, "GetNthLevelSupervisor", 1, Arrays.asList("alice", "bob"), 1));
		// A null user gives null, not an error.
		assertNull(run(carol, "GetNthLevelSupervisor", 2, null, 1));
		assertThrows(IllegalArgumentException.class, () -> run(carol, "GetNthLevelSupervisor", 2, "alice"));
		// a query that fails leaves the supervisor unknown, rather than naming the user
		IDfSession released = manager.newSession(DOCBASE);
		// Releasing the session before use makes the function's query fail, and that failure must
		// surface as an exception.
		manager.release(released);
		assertThrows(RuntimeException.class, () -> run(released, "GetNthLevelSupervisor", 2, "alice", 1));
	}

	@Test
	public void issuesLoginTickets() {
		// With no arguments the ticket is for the session's own user.
		String ticket = (String) run(alice, "GetTicket", 2);
		assertTrue(ticket.length() > 0);
		// Tickets for the same user differ between calls; the arguments may be strings, including
		// the number and the flag.
		assertNotEquals(ticket, run(alice, "GetTicket", 2, "alice", "", "5", "true", "server"));
		// only a superuser gets a ticket for someone else
		assertTrue(((String) run(carol, "GetTicket", 2, "alice", "global", 5, false)).length() > 0);
		RuntimeException e = assertThrows(RuntimeException.class, () -> run(alice, "GetTicket", 2, "bob"));
		// The cause's message names the superuser rule.
		assertTrue(e.getCause().getMessage().contains("superuser"));
		// Six arguments are more than GetTicket accepts; five were accepted above.
		assertThrows(IllegalArgumentException.class, () -> run(alice, "GetTicket", 2, "a", "b", 1, false, "c", "d"));
	}
}
