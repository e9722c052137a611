/*
 * Checks how SchemaData resolves logical paths over a parsed document of two orders. A plain path
 * gives the first match ("10"), and [ALL] gives the list ["10", "20"]. A condition selects the
 * order whose id matches, whether or not the value is quoted, and a condition that matches nothing
 * gives null.
 */
package com.seldevia.bps.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.bps.utils.XPathExpression;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Values of a message's schema document by logical path: a single value, all values, and the
 * value picked by a condition.
 */
public class SchemaDataTest {

	@Test
	public void readsValuesByPathAndCondition() throws Exception {
		SchemaData data = new SchemaData(XMLUtils.parse(new ByteArrayInputStream(
				"<orders><order><id>1</id><amount>10</amount></order><order><id>2</id><amount>20</amount></order></orders>".getBytes("UTF-8"))));
		assertEquals("10", data.getValue(new XPathExpression("/orders/order/amount")));
		assertEquals(Arrays.asList("10", "20"), data.getValue(new XPathExpression("/orders/order[ALL]/amount")));
		assertEquals("20", data.getValue(new XPathExpression("/orders/order[id=2]/amount")));
		assertEquals("20", data.getValue(new XPathExpression("/orders/order[id='2']/amount")));
		assertNull(data.getValue(new XPathExpression("/orders/order[id=3]/amount")));
	}
}
