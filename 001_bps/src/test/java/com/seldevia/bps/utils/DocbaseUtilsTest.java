/*
 * Reads and writes structured variable attributes through ProcessDataNode paths, against a
 * WorkItemExecutionContextMockup built without a session. Before each test, the customer variable
 * is set to a Customer element with phones 1 and 2 and two addr groups with cities X and Y. Every
 * test therefore starts from the same data. The get and set helpers wrap a path in a
 * ProcessDataNode and call getProcessDataValue or setProcessDataValue with it.
 */
package com.seldevia.bps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.test.WorkItemExecutionContextMockup;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Process data paths into structured variables: indexes on read, write options on write, and the
 * paths that cannot be used.
 */
public class DocbaseUtilsTest {
	/**
	 * Each path appends an attribute to this prefix, which names the variable customer and then
	 * its type Customer.
	 */
	private static final String CUSTOMER = "/Process Data/Process Variables/customer/Customer/";

	private ExecutionContext context;

	@Before
	public void setUp() throws Exception {
		context = new WorkItemExecutionContextMockup(null);
		context.setStructuredDataTypeVariableValue("customer", XMLUtils.parse(new ByteArrayInputStream(
				"<Customer><phone>1</phone><phone>2</phone><addr><city>X</city></addr><addr><city>Y</city></addr></Customer>".getBytes("UTF-8")))
				.getDocumentElement());
	}

	private Object get(String path) throws Exception {
		return DocbaseUtils.getProcessDataValue(new ProcessDataNode(path), context);
	}

	private void set(String path, Object value, int writeOption) throws Exception {
		DocbaseUtils.setProcessDataValue(new ProcessDataNode(path), context, value, writeOption);
	}

	@Test
	public void readsStructuredAttributesByIndex() throws Exception {
		// The test expects these index rules. No index reads value 0, LAST reads the final value,
		// and ALL reads the whole list. An index past the end, or a variable that does not exist,
		// reads as null.
		assertEquals("Y", get(CUSTOMER + "addr[1].city"));
		assertEquals("X", get(CUSTOMER + "addr.city"));
		assertEquals("2", get(CUSTOMER + "phone[LAST]"));
		assertEquals(Arrays.asList("1", "2"), get(CUSTOMER + "phone[ALL]"));
		assertNull(get(CUSTOMER + "addr[5].city"));
		assertNull(get("/Process Data/Process Variables/nobody/Customer/phone"));
	}

	@Test
	public void writeOptionsOnRepeatingAttributes() throws Exception {
		set(CUSTOMER + "phone[ALL]", "3", MappingRule.APPEND);
		set(CUSTOMER + "phone[0]", "0", MappingRule.INSERT);
		// APPEND with ALL adds 3 after 1 and 2, and INSERT at 0 puts 0 in front, giving 0, 1, 2,
		// 3.
		assertEquals(Arrays.asList("0", "1", "2", "3"), get(CUSTOMER + "phone[ALL]"));
		set(CUSTOMER + "phone[ALL]", Arrays.asList("8", "9"), MappingRule.OVERWRITE);
		set(CUSTOMER + "phone[LAST]", "7", MappingRule.OVERWRITE);
		// OVERWRITE with ALL replaces the list with 8 and 9, and OVERWRITE at LAST then changes
		// only the final value, giving 8, 7.
		assertEquals(Arrays.asList("8", "7"), get(CUSTOMER + "phone[ALL]"));
		set(CUSTOMER + "addr[2].city", "Z", MappingRule.APPEND);
		// APPEND at addr[2] adds a third group after X and Y.
		assertEquals(Arrays.asList("X", "Y", "Z"), Arrays.asList(get(CUSTOMER + "addr[0].city"), get(CUSTOMER + "addr[1].city"), get(CUSTOMER + "addr[2].city")));
		set("/Process Data/Process Variables/other/Customer/addr.city", "W", MappingRule.APPEND);
		// Writing to the unset variable other creates a Customer element for it.
		assertEquals("Customer", context.getStructuredDataTypeVariableValue("other").getNodeName());
		assertEquals("W", get("/Process Data/Process Variables/other/Customer/addr.city"));
	}

	@Test
	public void pathsThatCannotBeUsed() throws Exception {
		// The test expects a write to a Process Parameters path to be rejected with an
		// IllegalArgumentException.
		try {
			set("/Process Data/Process Parameters/limit", "1", MappingRule.OVERWRITE);
			fail("a process parameter was written");
		} catch (IllegalArgumentException expected) {
		}
		// These paths are expected to fail in the ProcessDataNode constructor itself. They are a
		// root other than /Process Data, a Packages path, and a variable path that names a
		// variable and a type but no attribute.
		for (String path : new String[] { "/Message/name", "/Process Data/Packages/Doc", "/Process Data/Process Variables/a/b" }) {
			try {
				new ProcessDataNode(path);
				fail(path);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
